/*
 * Adapts a TrackInfoFetcher callback for one AudioItem to Audio564943. A successful lookup goes to
 * showTrackInfo with the item, and an error may record the raw response.
 */
package com.torvolix.gas;

final class Audio564943_TrackFetchCallbackHandler implements TrackInfoFetcher.TrackInfoListenerCallback
{
	
	final Audio564943 activity;
	
	Audio564943_TrackFetchCallbackHandler(Audio564943 activity, AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
		
	}

	@Override
	public void onTrackInfo(TrackData trackData)
	{
		// The TrackData is passed on as received, with no null check here.
		this.activity.showTrackInfo(item, trackData);
	}

	@Override
	public void onError(String rawResponse, int errorCode)
	{
		// Only error codes -3 and -1 keep the page text, stored as lastBadHtml; all other codes are
		// ignored.
		if(errorCode == -3 || errorCode == -1)
			activity.lastBadHtml = rawResponse;
	}
	
	/**
	 * Captured at construction and passed to showTrackInfo with each result.
	 */
	final AudioItem item;
}
