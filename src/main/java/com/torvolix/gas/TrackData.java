/*
 * Plain holder. TrackInfoFetcher fills the listener counts, bitrate, online and name, and the tag
 * tasks fill title, artist, album, year and description. Fields nobody sets keep 0 or "".
 */
package com.torvolix.gas;

/**
 * Stream statistics from a Shoutcast status page, or the tags of a local file. Strings are never
 * null; a missing value is "".
 */
public class TrackData {

    /**
     * Shared by every failed lookup; its fields are mutable, so writing to them would change every
     * empty result.
     */
    private static final TrackData EMPTY = new TrackData();

    /**
     * The one "no data" instance; callers compare with ==.
     */
    public static TrackData empty() {
        return EMPTY;
    }

    /**
     * online holds the STREAMSTATUS number from the status line; all counts stay 0 for tag
     * results.
     */
    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    String name = "";
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String description = "";

    /**
     * Stream name: the song title the status page reports.
     */
    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getDescription() {
        return description;
    }
}
