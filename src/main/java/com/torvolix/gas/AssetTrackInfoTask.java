/*
 * Background task that opens the first AssetFileDescriptor as a stream and returns readTag's
 * bytes. onPostExecute passes those bytes to deliverTag. Each constructor sets one of the two
 * callback kinds.
 */
package com.torvolix.gas;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v1 tag of a bundled asset.
 */
public class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoLoader.Callback callback) {
        this.callback = callback;
    }

    public AssetTrackInfoTask(TrackDetailsCallback callback) {
        this.detailsCallback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        try {
            InputStream in = files[0].createInputStream();
            // The finally closes the stream even when readTag throws. An IOException from opening,
            // reading or closing returns null instead.
            try {
                return readTag(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The IOException path reaches here as null and is passed on unchanged.
        deliverTag((byte[]) result);
    }
}
