/*
 * Runs as an AsyncTask. doInBackground builds the status-page URL from the stream URL, downloads
 * the page and strips its markup. It splits the text into seven fields to fill a TrackData, and on
 * failure returns TrackData.empty() with errorCode and errorHtml left in fields. onPostExecute
 * reads those fields on the main thread and calls the listener if the task was built with one,
 * else the inherited Callback.
 */
package com.torvolix.gas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast v1 status page "/7.html" of a stream's host. Its body is one line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Error codes: -1 the page holds no such line, -2 the page could not be read, -3 a number in the
 * line is unreadable. -1 and -3 come with the page text.
 */
public class TrackInfoFetcher extends TrackInfoLoader<String> {

    /**
     * onTrackInfo is called after every fetch, with TrackData.empty() after a failure; onError
     * comes first in that case.
     */
    public interface TrackInfoListenerCallback {
        void onTrackInfo(TrackData data);

        default void onError(String rawResponse, int code) {
        }
    }

    /**
     * Set only by the listener constructor; while null, onPostExecute uses the inherited callback
     * and no error details are passed on.
     */
    private TrackInfoListenerCallback listener;
    /**
     * Written on the worker thread before doInBackground returns and read in onPostExecute; stays
     * null for code -2.
     */
    private String errorHtml;
    private int errorCode;

    public TrackInfoFetcher(TrackInfoLoader.Callback callback) {
        this.callback = callback;
    }

    public TrackInfoFetcher(TrackInfoListenerCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        String html;
        try {
            // Example: "http://host:8000/stream" gives "http://host:8000/7.html".
            URL streamUrl = new URL(urls[0]);
            // Keeps protocol, host and port and replaces path and query; a URL without a port
            // gives -1, which selects the default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // A Shoutcast server sends the status page only to a browser; other clients get the
            // stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                // The whole body is buffered and decoded as UTF-8 before parsing.
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = -2;
            return TrackData.empty();
        }

        // Markup is dropped; the song title may itself contain commas, so it takes the rest.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, e.g. a page with no commas, gives -1.
        if (fields.length < 7) {
            errorHtml = html;
            errorCode = -1;
            return TrackData.empty();
        }
        TrackData data = new TrackData();
        try {
            // Line order differs from the field order of TrackData: the second value,
            // STREAMSTATUS, goes to online.
            data.currentListeners = Integer.parseInt(fields[0].trim());
            data.online = Integer.parseInt(fields[1].trim());
            data.peakListeners = Integer.parseInt(fields[2].trim());
            data.maxListeners = Integer.parseInt(fields[3].trim());
            data.uniqueListeners = Integer.parseInt(fields[4].trim());
            data.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            errorHtml = html;
            errorCode = -3;
            return TrackData.empty();
        }
        data.name = fields[6].trim();
        return data;
    }

    @Override
    protected void onPostExecute(Object result) {
        TrackData data = (TrackData) result;
        if (listener != null) {
            // An identity check: only the failure paths return the shared empty instance.
            if (data == TrackData.empty()) {
                listener.onError(errorHtml, errorCode);
            }
            listener.onTrackInfo(data);
        } else {
            callback.onTrackInfo(data);
        }
    }
}
