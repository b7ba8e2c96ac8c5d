/*
 * Serves download requests on the single IntentService worker thread, so downloads run one at a
 * time in arrival order. onStartCommand runs on the main thread and records cancel times as soon
 * as a CANCEL arrives; the worker's isCancelled checks read them through the concurrent map before
 * and during each transfer. A request ends in a CANCELLED, ERROR or DOWNLOADED broadcast, and a
 * transfer that gets past the checks first sends DOWNLOADING and then throttled PROGRESS.
 */
package com.torvolix.gas;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request, in the order requested, into TO_PATH + ".part" and then renames it
 * to TO_PATH. Each step is reported with a local broadcast that echoes AUDIO_CACHE_FILENAME and
 * FROM_URI.
 */
public class FileDownloader extends IntentService {

    /**
     * Cancel times by URI. A download of that URI requested at or before its time is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * The name is given to the IntentService's worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL request takes effect at once, also on the download that is running. It is still
     * queued behind it, so the service stops only after the last request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.torvolix.gas.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A later CANCEL for the same URI replaces the earlier time, and entries stay in the
            // map while this service instance lives.
            cancelTimes.put(intent.getStringExtra("com.torvolix.gas.extra.FROM_URI"),
                    intent.getLongExtra("com.torvolix.gas.extra.TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was handled in onStartCommand.
        if (intent.getAction() != null) {
            // Any intent with an action is skipped here, not only CANCEL; download requests carry
            // no action.
            return;
        }

        String fromUri = intent.getStringExtra("com.torvolix.gas.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.torvolix.gas.extra.TO_PATH");
        String cacheFilename = intent.getStringExtra("com.torvolix.gas.extra.AUDIO_CACHE_FILENAME");
        long timestamp = intent.getLongExtra("com.torvolix.gas.extra.TIMESTAMP", 0);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.torvolix.gas.extra.UNACCEPTABLE_MIME_TYPES");

        // Catches requests that were queued before a CANCEL for their URI but had not started yet.
        if (isCancelled(fromUri, timestamp)) {
            broadcast("com.torvolix.gas.FileDownloader.broadcast.CANCELLED", cacheFilename, fromUri);
            return;
        }

        File file = new File(toPath);
        File partFile = new File(toPath + ".part");
        // Without OVERWRITE an existing target is an error and no request is made; with it the
        // download goes ahead and ends in the rename below.
        if (file.exists() && !intent.getBooleanExtra("com.torvolix.gas.extra.OVERWRITE", false)) {
            broadcastError(cacheFilename, fromUri, "File already exists: " + toPath);
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.torvolix.gas.extra.ACCEPT_HEADER"));

            // Only 200 is accepted; other codes, a 206 or 304 included, end as ERROR without
            // reading the body.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(cacheFilename, fromUri, "HTTP " + responseCode + " " + fromUri);
                return;
            }

            String contentType = connection.getContentType();
            if (contentType != null) {
                for (String type : unacceptableTypes) {
                    // Matching is by prefix, so an entry of text/ rejects text/html;
                    // charset=utf-8, and a missing Content-Type is never rejected.
                    if (contentType.startsWith(type)) {
                        broadcastError(cacheFilename, fromUri, "Unacceptable content type " + contentType);
                        return;
                    }
                }
            }

            // -1 means unknown, sent as 0
            long totalBytes = Math.max(connection.getContentLength(), 0);

            Intent downloading = newBroadcast("com.torvolix.gas.FileDownloader.broadcast.DOWNLOADING", cacheFilename, fromUri);
            downloading.putExtra("com.torvolix.gas.extra.TO_PATH", toPath);
            // DOWNLOADING goes out only after the status and type checks pass, just before the
            // body is read.
            send(downloading);

            InputStream in = connection.getInputStream();
            // Writing to the .part name keeps an incomplete download from appearing under TO_PATH.
            OutputStream out = new FileOutputStream(partFile);
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long lastProgressTime = System.currentTimeMillis();
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per buffer, so a CANCEL sent mid-transfer takes effect after
                    // the next read returns, and the part file is then removed.
                    if (isCancelled(fromUri, timestamp)) {
                        out.close();
                        partFile.delete();
                        broadcast("com.torvolix.gas.FileDownloader.broadcast.CANCELLED", cacheFilename, fromUri);
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // At most one progress broadcast a second
                    long now = System.currentTimeMillis();
                    // The first PROGRESS comes only a second into the transfer, so a file that
                    // arrives faster gets none.
                    if (now - lastProgressTime >= 1000) {
                        lastProgressTime = now;
                        Intent progress = newBroadcast("com.torvolix.gas.FileDownloader.broadcast.PROGRESS", cacheFilename, fromUri);
                        progress.putExtra("com.torvolix.gas.extra.TO_PATH", toPath);
                        progress.putExtra("com.torvolix.gas.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.torvolix.gas.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            } finally {
                in.close();
                out.close();
            }

            // The rename happens only after both streams are closed, so the file under TO_PATH is
            // complete.
            if (!partFile.renameTo(file)) {
                partFile.delete();
                broadcastError(cacheFilename, fromUri, "Unable to write " + toPath);
                return;
            }

            Intent downloaded = newBroadcast("com.torvolix.gas.FileDownloader.broadcast.DOWNLOADED", cacheFilename, fromUri);
            downloaded.putExtra("com.torvolix.gas.extra.TO_PATH", toPath);
            // AUTOPLAY and its PendingIntent are passed back unchanged for the receiver of
            // DOWNLOADED.
            downloaded.putExtra("com.torvolix.gas.extra.AUTOPLAY", intent.getBooleanExtra("com.torvolix.gas.extra.AUTOPLAY", false));
            downloaded.putExtra("com.torvolix.gas.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.torvolix.gas.extra.AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException e) {
            // Any IOException, from connecting, reading or closing, drops the part file; deleting
            // one that was never created does nothing.
            partFile.delete();
            broadcastError(cacheFilename, fromUri, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every exit path, the early returns included.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a cancel at time 2000 stops requests stamped 1500 or 2000 but not one stamped
        // 2500, so a URI can be fetched again after a cancel.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    private Intent newBroadcast(String action, String cacheFilename, String fromUri) {
        Intent intent = new Intent(action);
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, because filter matching requires
        // every category on the intent to be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvolix.gas.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.torvolix.gas.extra.FROM_URI", fromUri);
        return intent;
    }

    private void broadcast(String action, String cacheFilename, String fromUri) {
        send(newBroadcast(action, cacheFilename, fromUri));
    }

    private void broadcastError(String cacheFilename, String fromUri, String message) {
        Intent intent = newBroadcast("com.torvolix.gas.FileDownloader.broadcast.ERROR", cacheFilename, fromUri);
        intent.putExtra("com.torvolix.gas.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside this app's process; receivers must be registered with the
        // same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
