package com.torvolix.gas;

final class Audio564910$16
implements TrackFetcher.TrackFetchCallback {
    final Audio564910 outer;
    final AudioItem item;

    Audio564910$16(Audio564910 audio564910, AudioItem audioItem) {
        this.outer = audio564910;
        this.item = audioItem;
    }

    @Override
    public final void onTrackFetched(TrackData trackData) {
        Audio564910.access$3300(this.outer, this.item, trackData);
    }

    @Override
    public final void onFetchError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the page text. Every other error is dropped without
        // effect.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
