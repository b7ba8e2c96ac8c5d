/*
 * Takes paths as execute() arguments, deletes each in doInBackground and passes a single result to
 * the callback in onPostExecute.
 */
package com.torvolix.gas;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        super();
        this.callback = callback;
    }

    /**
     * True when none of the files exists afterwards.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result is true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // The return of delete is not used; the exists check decides, so a path that was
            // already absent counts as deleted.
            file.delete();
            if (file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
