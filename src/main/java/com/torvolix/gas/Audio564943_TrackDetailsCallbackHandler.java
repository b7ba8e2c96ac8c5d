/*
 * Delivers a track-details result for one AudioItem to Audio564943. It clears the loader state,
 * fills the track-info fields from the result and the item, and shows DIALOG_TRACK_INFO.
 */
package com.torvolix.gas;

final class Audio564943_TrackDetailsCallbackHandler implements TrackDetailsCallback
{

	final Audio564943 activity;
	
	Audio564943_TrackDetailsCallbackHandler(Audio564943 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
		
	}

	@Override
	public void onTrackDetails(TrackDetails result)
	{
		// The progress dialog is removed before the fields are filled and the info dialog is shown.
		activity.removeDialog(Audio564943.DIALOG_GETTING_TRACK_INFO);
		// trackInfoLoader and pendingItem are cleared first, before any field is written.
		activity.trackInfoLoader = null; activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// With a null result, artist, album and year are blanked; the title and description always
		// come from the item.
		if(result != null)
		{
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is blank on this path whatever the result.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio564943.DIALOG_TRACK_INFO);
	}
	
	/**
	 * Captured at construction; it supplies the title and description shown.
	 */
	final AudioItem item;
}
