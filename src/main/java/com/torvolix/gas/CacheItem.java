/*
 * Mutable record of one track's cache flag, file path, status and progress; Serializable, so it
 * can go through Java object streams.
 */
package com.torvolix.gas;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the cache and playback state of a remote track.
 */
public class CacheItem implements Serializable {

    /**
     * A fixed id keeps streams written by earlier builds readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Set while the item's file is held in the cache
     */
    public boolean flagged;
    /**
     * Absolute path of the item's file, "" when it has none
     */
    public String filename = "";
    /**
     * A new item has no status until one is set.
     */
    public Status state = Status.NONE;
    // Transfer or play position, stored for AudioCacheMap.setProgress
    int progress;

    /**
     * A new placeholder item, for when there is no map. Each call gives a fresh one, because the
     * fields can be changed.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
