/*
 * Forwards a resolved track result, with the item it was built for, to the activity's
 * showTrackInfo; errors only record the HTML.
 */
package com.torvolix.gas;

import com.torvolix.gas.TrackInfoFetcher.TrackInfoListenerCallback;

/**
 * Receives the result of resolving the track info for an audio item.
 */
final class TrackResolveListener implements TrackInfoListenerCallback {

    TrackResolveListener(Audio564897 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio564897 activity;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackData result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int err) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml as it was.
        if (err == -3 || err == -1) {
            activity.lastBadHtml = html;
        }
    }

}
