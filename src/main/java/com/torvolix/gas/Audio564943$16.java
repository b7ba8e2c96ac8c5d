package com.torvolix.gas;

final class Audio564943$16 implements TrackInfoFetcher.TrackInfoListenerCallback
{
	
	final Audio564943 this$0;
	
	Audio564943$16(Audio564943 audio564943, AudioItem audioitem)
	{
		super();
		this.this$0 = audio564943;
		item = audioitem;
		
	}

	@Override
	public void onTrackInfo(TrackData streammetadata)
	{
		this.this$0.showTrackInfo(item, streammetadata);
	}

	@Override
	public void onError(String errorMessage, int errorCode)
	{
		// Only error codes -3 and -1 keep the message, stored as lastBadHtml; all other codes are
		// ignored.
		if(errorCode == -3 || errorCode == -1)
			this$0.lastBadHtml = errorMessage;
	}
	
	final AudioItem item;
}
