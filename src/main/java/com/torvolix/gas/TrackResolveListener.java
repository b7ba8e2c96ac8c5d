package com.torvolix.gas;

import com.torvolix.gas.TrackInfoFetcher.TrackInfoListenerCallback;

/**
 * Receives the result of resolving the track info for an audio item.
 */
final class TrackResolveListener implements TrackInfoListenerCallback {

    TrackResolveListener(Audio564897 owner, AudioItem item) {
        _owner = owner;
        _item = item;
    }

    final Audio564897 _owner;

    final AudioItem _item;

    	/* (non-Javadoc)
         * @see com.torvolix.gas.TrackInfoResolver.TrackInfoListenerCallback#onTrackResolved(com.torvolix.gas.StreamMetadata)
		 */

    @Override
    public final void onTrackInfo(TrackData result) {
        _owner.showTrackInfo(_item, result);
    }

    @Override
    public final void onError(String html, int err) {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml. Any other error is
        // ignored.
        if (err == -3 || err == -1) {
            _owner.lastBadHtml = html;
        }
    }

}
