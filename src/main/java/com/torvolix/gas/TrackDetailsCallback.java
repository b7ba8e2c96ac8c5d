/*
 * Passed to RemoteTrackInfoTask's constructor; deliverTag calls it once, with the tag fields or
 * null.
 */
package com.torvolix.gas;

/**
 * Receives the tags of a file on the main thread; null when the file has none.
 */
public interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails details);
}
