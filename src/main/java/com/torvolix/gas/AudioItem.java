/*
 * Holds one playlist track's display fields, its uri and its Source, and moves between components
 * as a Parcelable. Identity rests on the uri alone: matches and isSameItem compare it and ignore
 * every other field. The Source decides how AudioService opens the item and whether the cache may
 * download it.
 */
package com.torvolix.gas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a stream URL, a remote file URL or a path relative to the
 * playlist's asset folder, and it is also the key the audio cache uses.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, parsed from the track type strings: "asset" gives ASSET, "file" and the items
     * of a "podcast" feed give REMOTE_FILE, "stream" gives LIVE_STREAM. NONE is the empty
     * placeholder's.
     */
    public enum Source {
        ASSET, REMOTE_FILE, LIVE_STREAM, NONE;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    /**
     * Defaults to NONE; writeToParcel calls source.name(), so it must not be null when the item is
     * parcelled.
     */
    public Source source = Source.NONE;

    /**
     * The shared placeholder: it has no uri, so it matches no item, itself included.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    // Only remote files can be downloaded into the cache; live streams never end.
    public boolean isDownloadable() {
        return source == Source.REMOTE_FILE;
    }

    // A live stream's URL is what a listener can open, so it goes into the shared text.
    public boolean isShareable() {
        return source.isLive();
    }

    // Two items are the same track when they have the same uri.
    public boolean matches(AudioItem other) {
        // An item without a uri never matches, not even itself or another item without a uri.
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    // Two nulls count as the same; a null and an item do not.
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null) {
            return b == null;
        }
        return a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        // The enum is written by name, so reordering the constants keeps old parcels readable, but
        // renaming one makes valueOf throw when reading.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them; changing one order without
            // the other mixes the fields up.
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
