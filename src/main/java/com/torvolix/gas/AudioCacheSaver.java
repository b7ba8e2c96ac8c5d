/*
 * Saves the cache map that AudioCacheService holds under a file name to the app's private files,
 * then answers with a SAVED or ERROR local broadcast that carries that name. It runs as a
 * foreground IntentService whose notification is posted in onCreate, before any request is
 * handled. The static write is shared with AudioCacheUpdater, which saves maps without going
 * through this service.
 */
package com.torvolix.gas;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * directory. It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // "audio_cache" is the channel AudioCacheService creates. The id differs from the
        // download notification's.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvolix.gas.extra.FILENAME");
        // Starts as ERROR, so both a name with no registered map and a failed write report it.
        String action = "com.torvolix.gas.AudioCacheSaver.broadcast.ERROR";

        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // With no map under this name, the file is not touched at all.
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                action = "com.torvolix.gas.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torvolix.gas.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the map to a temporary file first and then renames it, so the file is never left half
     * written.
     */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temporary file sits beside the target, for example "audio_cache.dat.tmp", so the
        // rename stays within one directory.
        File tempFile = context.getFileStreamPath(filename + ".tmp");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tempFile));
        try {
            out.writeObject(cacheMap);
        } finally {
            out.close();
        }
        // renameTo returns false instead of throwing, so a failed rename is turned into an
        // IOException here for the caller's ERROR path.
        if (!tempFile.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }
}
