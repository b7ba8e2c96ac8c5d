package com.torvolix.gas;

final class Audio564924$16 implements TrackInfoFetcher.TrackInfoListenerCallback {
	final AudioItem item;
	final Audio564924 audio;
	
	Audio564924$16(Audio564924 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackData metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String rawMetadata, int httpResponseCode) {
		// Raw text is kept only for codes -3 and -1. For any other code, the earlier lastBadHtml
		// is left unchanged.
		if (httpResponseCode == -3 || httpResponseCode == -1) {
			this.audio.lastBadHtml = rawMetadata;
		}
	}
}
