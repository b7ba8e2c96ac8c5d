/*
 * Keeps per-URL download records in an access-ordered LinkedHashMap capped at a capacity. Each
 * record holds a cached flag, a file path, a status and a progress value. Every write goes through
 * getOrCreate, which inserts a missing record and evicts at once, deleting the files of the least
 * recently used records. Status changes call the transient StatusListener after the lock is
 * released. Paths are built from the URL hash inside a directory found through
 * NetworkUtils.context, which must be set before any path method runs. Because the listener and
 * the delete callback are transient, a deserialized map has neither until they are assigned again.
 */
package com.torvolix.gas;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per source URL, least recently used first. It is saved and loaded
 * by Java serialization (AudioCacheSaver, AudioCacheLoader). The service works on it on the main
 * thread and the helper services on their worker threads, so every method is synchronized.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Called for each evicted record that has a path; success is also true when the file was
     * already gone.
     */
    public interface DeleteCallback {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With capacity 0, any record added to this map is evicted at once unless it is queued or
     * downloading.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    transient StatusListener statusListener;
    transient DeleteCallback deleteCallback;

    /**
     * The most records kept; evict can leave more when all the surplus records are queued or
     * downloading.
     */
    private final int capacity;
    // Access order, so the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        super();
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Copies every entry of the other map into this one. Its entries replace entries with the same
     * URL here.
     */
    void merge(AudioCacheMap other) {
        // The other map's lock is taken only long enough to copy, and it is released before this
        // lock is taken, so the two locks are never held together. The copy holds the same
        // CacheItem objects, so a later change through either map shows in both.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
            evict();
        }
    }

    synchronized boolean isCached(String url) {
        // In an access-ordered map, get counts as a use and moves the record to the most recent
        // end, so lookups change the eviction order too.
        CacheItem item = items.get(url);
        // Only flagged records count; a record can exist for status or progress alone with flagged
        // false.
        return (item != null) && item.flagged;
    }

    synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * The stored path of a known URL. The screens pass a stored path back instead of a URL: any
     * key that is not in the map is taken as a path, relative ones inside the cache directory.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.filename;
        }
        if (new File(key).isAbsolute()) {
            return key;
        }
        // For example, the relative key "a.mp3" becomes the cache directory followed by "/a.mp3".
        return getDirectory() + "/" + key;
    }

    /**
     * Where FileDownloader writes the file until it is complete
     */
    synchronized String getTempPath(String url) {
        return getPath(url) + ".part";
    }

    /**
     * A copy of the entry, or an empty item when there is none
     */
    synchronized CacheItem getItem(String url) {
        // Callers get a copy, so they can read its fields after the lock is released while other
        // threads keep changing the stored record.
        CacheItem copy = CacheItem.empty();
        CacheItem item = items.get(url);
        if (item != null) {
            copy.flagged = item.flagged;
            copy.filename = item.filename;
            copy.state = item.state;
            copy.progress = item.progress;
        }
        return copy;
    }

    synchronized void setCached(String url, boolean cached) {
        // Creating a missing record here can evict older records and delete their files.
        getOrCreate(url).flagged = cached;
    }

    void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            getOrCreate(url).state = status;
        }
        // The listener runs after the lock is released, so another thread may already have changed
        // the status again when it is called.
        notifyStatus(url, status);
    }

    void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = getOrCreate(url);
            item.progress = progress;
            item.state = status;
        }
        notifyStatus(url, status);
    }

    synchronized void setProgress(String url, int progress) {
        getOrCreate(url).progress = progress;
    }

    /**
     * The audio_cache folder in the app's external files directory, or in its files directory when
     * there is no external storage.
     */
    String getDirectory() {
        // Relies on NetworkUtils.context, which AudioService.onCreate sets; getExternalFilesDir
        // returns null when shared storage is unavailable.
        File directory = NetworkUtils.context.getExternalFilesDir(null);
        if (directory == null) {
            directory = NetworkUtils.context.getFilesDir();
        }
        return new File(directory, "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory that no file uses yet, named after the URL's hash and keeping
     * its extension, e.g. "1a2b3c4d.mp3".
     */
    synchronized String createPath(String url) {
        String extension = "";
        String segment = Uri.parse(url).getLastPathSegment();
        // For ".../song.mp3" the extension is ".mp3"; a last segment without a dot, or a URL with
        // no path, gives no extension.
        if ((segment != null) && (segment.lastIndexOf('.') >= 0)) {
            extension = segment.substring(segment.lastIndexOf('.'));
        }
        // For example, hash 0x1a2b3c4d gives "1a2b3c4d"; a negative hash prints as eight hex
        // digits of its two's complement.
        String name = Integer.toHexString(url.hashCode());
        String path = getDirectory() + "/" + name + extension;
        // Tries the plain name, then name_1, name_2 and so on, until neither the file nor its
        // ".part" download exists; for example, a taken "1a2b3c4d.mp3" leads to "1a2b3c4d_1.mp3".
        for (int count = 1; new File(path).exists() || new File(path + ".part").exists(); count++) {
            path = getDirectory() + "/" + name + "_" + count + extension;
        }
        return path;
    }

    synchronized void setPath(String url, String path) {
        getOrCreate(url).filename = path;
    }

    synchronized CacheItem.Status getStatus(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.state : CacheItem.Status.NONE;
    }

    /**
     * Callers must hold the lock; inserting a record triggers eviction straight away.
     */
    private CacheItem getOrCreate(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            evict();
        }
        return item;
    }

    /**
     * Past the capacity, the least recently used entries go, with their files, except those that
     * are being downloaded.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Walks from the least recently used end and stops once the size is within capacity or
        // every record has been visited; skipped records stay in the map.
        while ((items.size() > capacity) && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if ((item.state == CacheItem.Status.QUEUED) || (item.state == CacheItem.Status.DOWNLOADING)) {
                continue;
            }
            // Removing through the iterator keeps the walk valid, whereas removing through items
            // during the loop would throw ConcurrentModificationException.
            iterator.remove();
            if (item.filename.length() > 0) {
                File file = new File(item.filename);
                // A file that no longer exists counts as deleted.
                boolean success = !file.exists() || file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(entry.getKey(), item.filename, success);
                }
            }
        }
    }

    // The listener is called outside the lock, since it sends broadcasts.
    private void notifyStatus(String url, CacheItem.Status status) {
        // The field is read once into a local, so a concurrent change between the null check and
        // the call cannot reach it.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    // Serialized under the lock, so a save never sees a map half changed
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
