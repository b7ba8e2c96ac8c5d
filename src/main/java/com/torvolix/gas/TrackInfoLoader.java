/*
 * Base of the track-info AsyncTasks. Each subclass sets callback or detailsCallback in its
 * constructor, does its lookup in doInBackground and hands the result on in onPostExecute. Tag
 * readers call readTag on the worker thread and deliverTag on the main thread, and tagText slices
 * the fixed tag fields. The Object result type lets one subclass return TrackData and another a
 * raw tag.
 */
package com.torvolix.gas;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Common type of the track-info lookups, so one field can hold and cancel whichever runs. The
 * tag tasks read an ID3v1 tag: the last 128 bytes of a file, "TAG", title[30], artist[30],
 * album[30], year[4], comment[30], genre[1].
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Object> {

    /**
     * Single result of any lookup, on the main thread. Never null: TrackData.empty() when nothing
     * was found.
     */
    public interface Callback {
        void onTrackInfo(TrackData data);
    }

    /**
     * Package-private so subclass constructors can set one of these two; deliverTag uses
     * detailsCallback whenever it is set.
     */
    Callback callback;
    TrackDetailsCallback detailsCallback;

    /**
     * Reads the stream to its end and returns its ID3v1 tag, or null when it has none.
     */
    static byte[] readTag(InputStream in) throws IOException {
        byte[] tag = new byte[128];
        byte[] buffer = new byte[8192];
        // Counts every byte, so a stream shorter than 128 bytes is rejected even though tag then
        // holds leftover zeros.
        long total = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            // tag keeps the last 128 bytes read so far.
            if (count >= 128) {
                // A read of 128 bytes or more replaces the whole window with the last 128 bytes of
                // this read.
                System.arraycopy(buffer, count - 128, tag, 0, 128);
            } else {
                // A shorter read shifts the window, e.g. 20 bytes move the old bytes 20..127 to
                // 0..107 and the new bytes go to 108..127.
                System.arraycopy(tag, count, tag, 0, 128 - count);
                System.arraycopy(buffer, 0, tag, 128 - count, count);
            }
            total += count;
        }
        // A tag needs at least 128 bytes and must start with the "TAG" marker; otherwise the file
        // has none.
        if ((total < 128) || (tag[0] != 'T') || (tag[1] != 'A') || (tag[2] != 'G')) {
            return null;
        }
        return tag;
    }

    /**
     * A tag field: Latin-1 text up to the first zero byte, trimmed.
     */
    private static String tagText(byte[] tag, int offset, int length) {
        // Stops at the first zero byte or the field end, e.g. "Song" followed by zeros gives
        // "Song"; all bytes are used when no zero is found.
        int end = offset;
        while ((end < offset + length) && (tag[end] != 0)) {
            end++;
        }
        // ISO-8859-1 maps each byte to one character, so decoding never fails.
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }

    /**
     * Hands a tag (or null) to whichever callback the task was built with: the tag listener gets
     * TrackDetails or null, the generic callback TrackData (the comment as description) or
     * TrackData.empty().
     */
    void deliverTag(byte[] tag) {
        if (detailsCallback != null) {
            TrackDetails details = null;
            if (tag != null) {
                details = new TrackDetails();
                // Offsets follow the layout: 3 after "TAG", then 33, 63 and 93 for the 30-, 30-,
                // 30- and 4-byte fields; the genre byte is not read.
                details.title = tagText(tag, 3, 30);
                details.artist = tagText(tag, 33, 30);
                details.album = tagText(tag, 63, 30);
                details.year = tagText(tag, 93, 4);
            }
            detailsCallback.onTrackDetails(details);
        } else {
            TrackData data = TrackData.empty();
            if (tag != null) {
                data = new TrackData();
                data.title = tagText(tag, 3, 30);
                data.artist = tagText(tag, 33, 30);
                data.album = tagText(tag, 63, 30);
                data.year = tagText(tag, 93, 4);
                // Only this path reads the comment field at 97, since TrackDetails has no place
                // for it.
                data.description = tagText(tag, 97, 30);
            }
            callback.onTrackInfo(data);
        }
    }
}
