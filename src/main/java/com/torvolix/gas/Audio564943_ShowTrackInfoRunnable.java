/*
 * Fallback run against Audio564943 when no track details are available. It removes the progress
 * dialog, clears trackInfoLoader and pendingItem, and fills the track-info fields from the item
 * alone. It then switches showingTrackInfo on and shows DIALOG_TRACK_INFO.
 */
package com.torvolix.gas;

final class Audio564943_ShowTrackInfoRunnable
	implements Runnable
{

	final Audio564943 activity;
	final AudioItem item;
	
	Audio564943_ShowTrackInfoRunnable(Audio564943 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
		
	}

	@Override
	public void run()
	{
		// Fallback path: the same dialog switch as a lookup result, with every field except title
		// and description blank.
		this.activity.removeDialog(Audio564943.DIALOG_GETTING_TRACK_INFO);
		// Clearing both fields marks that no lookup is outstanding any longer.
		this.activity.trackInfoLoader = null; this.activity.pendingItem = null;
		this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		// The scroll position is reset so the info opens at the top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio564943.DIALOG_TRACK_INFO);
	}
}
