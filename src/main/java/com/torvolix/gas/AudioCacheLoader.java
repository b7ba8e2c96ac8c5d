/*
 * Loads a serialized cache map from the app's private files on the IntentService worker thread,
 * gives it to AudioCacheService under its file name, and reports the outcome as a local broadcast
 * of FILE_NOT_FOUND, LOADED or ERROR. The static read is shared with AudioCacheUpdater. The map
 * must be registered before LOADED goes out, because receivers fetch it by name.
 */
package com.torvolix.gas;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache file from the app's files directory and registers its map with AudioCacheService
 * under the file name. The result is broadcast with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torvolix.gas.extra.FILENAME");
        String action;

        // A missing file gets its own action, separate from a file that exists but cannot be read.
        if (!getFileStreamPath(filename).exists()) {
            action = "com.torvolix.gas.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // Registered before LOADED is sent, because the service looks the map up by name.
                AudioCacheService.registerCacheMap(filename, read(this, filename));
                action = "com.torvolix.gas.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                // Both a failed read and a stream naming an unknown class end as ERROR, and
                // nothing is registered then.
                action = "com.torvolix.gas.AudioCacheLoader.broadcast.ERROR";
            } catch (ClassNotFoundException e) {
                action = "com.torvolix.gas.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torvolix.gas.extra.FILENAME", filename);
        // MERGE_AND_DELETE is false when the request did not set it; it is only echoed here and
        // not acted on.
        result.putExtra("com.torvolix.gas.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.torvolix.gas.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads a map that AudioCacheSaver.write wrote to the app's files directory.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(filename)));
        try {
            // The finally block closes the stream whether readObject returns or throws.
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }
}
