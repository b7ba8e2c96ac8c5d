/*
 * Records a finished download in a cache file whether or not that file's map is currently loaded.
 * It takes the registered map, or reads the file, or creates a new map, then marks the item and
 * writes the file back. It broadcasts SAVED with the path and the autoplay extras passed through,
 * or ERROR, and both carry KEY. It runs as a foreground IntentService whose notification is posted
 * in onCreate.
 */
package com.torvolix.gas;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a downloaded item in a cache file that is no longer the current one (SET_DOWNLOADED). It
 * is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // "audio_cache" is the channel AudioCacheService creates. The id differs from the other
        // cache notifications'.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /**
     * Uses the map registered under AUDIO_CACHE_FILENAME, else the one in that file, else a new one,
     * marks KEY as downloaded to PATH and writes the file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvolix.gas.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torvolix.gas.extra.KEY");
        String path = intent.getStringExtra("com.torvolix.gas.extra.PATH");
        // ERROR is the default, and only reaching the end of the try replaces it.
        Intent result = new Intent("com.torvolix.gas.AudioCacheUpdater.broadcast.ERROR");

        try {
            // A registered map is changed in place, so whoever holds it sees the update; a map
            // that is read or created here lives only for this request.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                if (getFileStreamPath(filename).exists()) {
                    cacheMap = AudioCacheLoader.read(this, filename);
                } else {
                    // A new map gets the default capacity and no delete callback, so nobody is
                    // told about the files its evictions delete.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only a registered map can have a status listener, because the field is transient and
            // a new map starts without one, so setStatus below notifies nobody otherwise.
            cacheMap.setPath(key, path);
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cacheMap);

            result = new Intent("com.torvolix.gas.AudioCacheUpdater.broadcast.SAVED");
            result.putExtra("com.torvolix.gas.extra.PATH", path);
            result.putExtra("com.torvolix.gas.extra.AUTOPLAY", intent.getBooleanExtra("com.torvolix.gas.extra.AUTOPLAY", false));
            // The cast selects the Parcelable overload of putExtra; the value is null when the
            // request had no AUTOPLAY_INTENT.
            result.putExtra("com.torvolix.gas.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.torvolix.gas.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            // reported as ERROR
        } catch (ClassNotFoundException e) {
            // reported as ERROR
        }

        // The category and KEY are added to whichever intent was chosen, SAVED or ERROR.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torvolix.gas.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
