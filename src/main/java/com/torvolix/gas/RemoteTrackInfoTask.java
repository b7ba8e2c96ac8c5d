/*
 * Reads tags from a URL. doInBackground opens only urls[0] and streams it through readTag, which
 * keeps the last 128 bytes. onPostExecute then passes the tag, or null, to deliverTag, which picks
 * the callback set by the constructor.
 */
package com.torvolix.gas;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the ID3v1 tag of a remote or local file URL.
 */
public class RemoteTrackInfoTask extends TrackInfoLoader<String> {

    public RemoteTrackInfoTask(TrackInfoLoader.Callback callback) {
        this.callback = callback;
    }

    public RemoteTrackInfoTask(TrackDetailsCallback callback) {
        this.detailsCallback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            InputStream in = new URL(urls[0]).openStream();
            try {
                return readTag(in);
            } finally {
                // Closed in finally so the stream is released even when reading fails; any
                // IOException from opening or reading ends as null, the same as a file without a
                // tag.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverTag((byte[]) result);
    }
}
