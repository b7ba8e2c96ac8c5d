/*
 * Adapts a TrackInfoFetcher callback for one AudioItem to Audio564924. A successful lookup goes to
 * showTrackInfo together with the item; an error only may record the raw response.
 */
package com.torvolix.gas;

final class Audio564924_TrackFetchCallbackHandler implements TrackInfoFetcher.TrackInfoListenerCallback {
	final AudioItem item;
	final Audio564924 audio;
	
	Audio564924_TrackFetchCallbackHandler(Audio564924 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackData metadata) {
		// The metadata is forwarded as received, with no null check here.
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String rawResponse, int errorCode) {
		// Raw text is kept only for codes -3 and -1. For any other code, the earlier lastBadHtml
		// is left unchanged.
		if (errorCode == -3 || errorCode == -1) {
			this.audio.lastBadHtml = rawResponse;
		}
	}
}
