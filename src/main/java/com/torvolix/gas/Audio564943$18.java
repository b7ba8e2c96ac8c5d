package com.torvolix.gas;

final class Audio564943$18
	implements Runnable
{

	final Audio564943 this$0;
	final AudioItem item;
	
	Audio564943$18(Audio564943 audio564943, AudioItem audioitem)
	{
		super();
		this.this$0 = audio564943;
		item = audioitem;
		
	}

	@Override
	public void run()
	{
		// Fallback path: the same dialog switch as a lookup result, with every field except title
		// and description blank.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoLoader = null; this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
