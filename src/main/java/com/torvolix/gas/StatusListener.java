package com.torvolix.gas;

/**
 * Told by an AudioCacheMap whenever an item's status changes.
 */
public interface StatusListener {

    /**
     * @param key    the item's key, its source URL
     * @param status the new status
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
