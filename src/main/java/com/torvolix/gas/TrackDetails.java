/*
 * Filled by deliverTag with the trimmed title, artist, album and year fields of a tag; each may be
 * empty.
 */
package com.torvolix.gas;

/**
 * Tags of a file.
 */
public class TrackDetails {
    public String title, artist, album, year;
}
