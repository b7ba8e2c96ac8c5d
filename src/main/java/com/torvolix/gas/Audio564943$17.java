package com.torvolix.gas;

final class Audio564943$17 implements TrackDetailsCallback
{

	final Audio564943 this$0;
	
	Audio564943$17(Audio564943 audio564943, AudioItem audioitem)
	{
		super();
		this.this$0 = audio564943;
		item = audioitem;
		
	}

	@Override
	public void onTrackDetails(TrackDetails result)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoLoader = null; this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		// With a null result, artist, album and year are blanked; the title and description always
		// come from the item.
		if(result != null)
		{
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
	final AudioItem item;
}
