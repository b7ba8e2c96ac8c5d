/*
 * Handles one intent at a time on the IntentService worker thread. It reads the item, folder and
 * type extras, opens the source as an asset or a URL, and writes it to shared storage by the path
 * that suits the API level. It then registers the MediaStore entry, makes it the default for the
 * type, and sends a local broadcast of RINGTONE_SET or ERROR. Any IOException, or an insert that
 * returns no Uri, leads to ERROR.
 */
package com.torvolix.gas;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track is copied into the
 * matching shared folder (Ringtones, Notifications, Alarms), entered in the MediaStore with the
 * matching flag and made the default of its type. The callers have checked the storage and
 * write-settings permissions.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.torvolix.gas.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.torvolix.gas.SetRingtoneService.AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, which also selects the Ringtones folder
        // below.
        int type = intent.getIntExtra("com.torvolix.gas.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and becomes RINGTONE_SET only after a default has been set,
        // so every other path broadcasts ERROR.
        String action = "com.torvolix.gas.SetRingtoneService.ERROR";

        String directoryName = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directoryName = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directoryName = Environment.DIRECTORY_ALARMS;
        }
        // The last path segment serves as both the stored file name and the MIME source, e.g.
        // "music/a.mp3" gives "a.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension, e.g. "a.mp3" maps to "audio/mpeg".
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three type flags is true, matching the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        try {
            // An asset lies in the playlist's folder when it has one, e.g. "music/a.mp3".
            InputStream in;
            if (item.isAsset()) {
                String path = item.uri;
                if ((folder != null) && (folder.length() > 0)) {
                    path = folder + "/" + path;
                }
                in = getAssets().open(path);
            } else {
                in = new URL(item.uri).openStream();
            }

            // From API 29 on, the shared folders are written through the MediaStore entry. Before,
            // the file is written and then entered with its path, replacing the entry of an earlier
            // copy.
            Uri uri = null;
            File file = null;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
                uri = resolver.insert(contentUri, values);
                out = resolver.openOutputStream(uri);
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                directory.mkdirs();
                file = new File(directory, name);
                // Deletes any entry already recorded for this path, so the insert after the copy
                // does not add a second row for the same file.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                out = new FileOutputStream(file);
            }
            try {
                // Copies in 8 KB chunks until read returns -1; both streams are closed in finally
                // even when a write throws.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            // file is set only on the pre-API-29 branch; there the entry is inserted after the
            // data is written, with DATA pointing at the file.
            if (file != null) {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(contentUri, values);
            }

            // uri is null when an insert returned null; then no default is set and ERROR is sent.
            if (uri != null) {
                // The type constant selects which of the three system defaults is replaced.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.torvolix.gas.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            // reported as ERROR
        }

        Intent result = new Intent(action);
        // Every category of an intent must appear in a receiver's filter, so listeners must
        // declare CATEGORY_DEFAULT to get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
