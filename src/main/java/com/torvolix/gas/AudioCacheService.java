/*
 * Keeps an in-memory map of cached audio items tied to a named cache file, hands loading, saving,
 * downloading and per-file updates to separate services, and listens for their local broadcasts to
 * update item status and relay events to the UI. A static registry of maps keyed by file name lets
 * those services reach the same map objects this service holds. Switching files saves the current
 * map, then reuses or loads the new one, while savingFilename and loadingFilename drop duplicate
 * requests and match replies. Each download that startDownload starts raises activeJobCount and
 * puts the service in the foreground; result broadcasts lower it, and at zero the map is saved if
 * changed and the foreground notification removed.
 */
package com.torvolix.gas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService keeps the AudioCacheMap of the current cache file, has it loaded and saved by helper services,
 * and tracks the downloads of its items.
 */

public class AudioCacheService extends Service implements CacheOperation {

    /**
     * Registry shared by every instance and read through getCacheMap. It stays null until the
     * first registerCacheMap call creates it. A ConcurrentHashMap accepts neither null keys nor
     * null values, which is why registerCacheMap removes an entry rather than storing a null map.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * The map in current use. switchToFile and the merge-and-delete branch of the loader receiver
     * replace it, and onDestroy sets it to null, which is why the interface methods check it
     * before delegating.
     */
    private AudioCacheMap cacheMap;
    /**
     * Name of the cache file that cacheMap belongs to, empty until setCurrentFile receives a
     * non-empty name. Download requests carry it in AUDIO_CACHE_FILENAME, and
     * FileDownloaderReceiver compares the returned value against it to decide whether a result
     * belongs to the current file.
     */
    private String currentFilename = "";
    /**
     * Name of a file to load once a running save ends. The saver receiver starts it and clears it,
     * and startLoader clears it when it loads that same name directly, so it is never loaded
     * twice.
     */
    private String queuedFilename = "";
    /**
     * Milliseconds since the epoch when a SAVED broadcast for savingFilename last arrived.
     * hasChangedSinceSave compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Raised by every status change that reaches cacheStatusListener and by each applied load.
     * Example: a change stamped 1000 after a save stamped 900 gives 1000 > 900, so saveIfChanged
     * writes the file.
     */
    private long lastChangeTime;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, or empty. startSaver drops a second request for
     * this name, and the saver receiver acts only on broadcasts whose FILENAME equals it.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose normal load is in flight, or empty. startLoader drops a repeat
     * request for it, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches act
     * only when the broadcast names it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * URIs of the downloads this service is waiting for
     */
    private Set<String> pendingDownloads;

    /**
     * Raised once per download that startDownload starts. It is lowered by the
     * downloaded, cancelled and error broadcasts, and clamped at zero. The service leaves the
     * foreground only when it drops to zero, so every increment needs a matching decrement.
     */
    private int activeJobCount;
    /**
     * Used by the PROGRESS handler to replace the foreground notification in place under the same
     * id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused. Text and progress set on it carry over into
     * later builds unless they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional listener that also receives the status changes of the cache items
     */
    private StatusListener externalStatusListener;

    /**
     * Listener that receives status updates and relays them with broadcasts for UI updates
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        // Stamps the change before broadcasting so that the next saveIfChanged sees unsaved data.
        // The external listener, when set, is called after the UI broadcast.
        public final void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(url, status);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(url, status);
            }
        }
    };


    /**
     * Attached to every map this service adopts, so that deletions reported by the map become
     * DELETED broadcasts or error broadcasts carrying a readable message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Assigned in onCreate. Every broadcast method and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Gives cacheMap a non-null default before onCreate runs. Its statusListener is attached only
     * in onCreate, so status changes made before then are not broadcast.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    }

    /**
     * Get the default cache map size
     *
     * @return the cache map size
     */
    static int getDefaultCacheSize() {
        // The same value is passed to every fresh AudioCacheMap built in this class.
        return 1024;
    }

    /**
     * Puts the service into the foreground with the given notification and counts one more active job.
     */
    private void startForegroundNotification(Notification notification) {
        // Counted before startForeground, so the job is already included when any result broadcast
        // lowers the count. Calling startForeground again with the same id replaces the shown
        // notification rather than adding another.
        activeJobCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty name. A null map removes the entry for that name, and a non-null map
     * replaces whatever was registered under it before.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {

        if (filename != null && filename.length() > 0) {

            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (audioCacheMaps != null) {

                if (cacheMap != null) {
                    audioCacheMaps.put(filename, cacheMap);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }

        }
    }

    /**
     * Retrieve the cache map registered for a file name
     *
     * @return the cache map instance
     */
    public static AudioCacheMap getCacheMap(String filename) {

        // Returns null for a null or empty name, before any registration, or when nothing is
        // registered under that name. switchToFile takes null as the cue to build and load a fresh
        // map.
        if ((filename != null && filename.length() > 0) && audioCacheMaps != null) {

            return audioCacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Sets a boolean under the key "notfound_" plus the file name in private preferences; for
     * "a.cache" the key is "notfound_a.cache". The apply call writes in the background.
     * mergeCacheFile reads the flag through isMarkedNotFound and skips flagged names.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",
                    android.content.Context.MODE_PRIVATE);

            if (sharedPreferences != null) {

                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name never flagged. No method in this class
     * clears the flag, so once it is set, mergeCacheFile keeps skipping that name.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {

        boolean isNotFound = false;

        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                isNotFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }

        return isNotFound;
    }


    /**
     * A request for a name whose save is already in flight is dropped, not queued, and a null map
     * or empty name does nothing.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {

        if (filename != null && filename.length() > 0) {

            if (cacheMap != null && !filename.equals(savingFilename)) {

                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                // Registration must come before the service starts so that the saver can find this
                // map by name through getCacheMap.
                registerCacheMap(filename, cacheMap);
                intent.putExtra("com.torvolix.gas.extra.FILENAME", filename);
                savingFilename = filename;

                // On API 26 and above ContextCompat calls startForegroundService, which obliges
                // the started service to call startForeground soon afterwards; on older versions
                // it is a plain startService.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }


    /**
     * Skips an empty name and a name already loading. The LOADED, CANCELLED, FILE_NOT_FOUND and
     * ERROR branches of AudioCacheLoaderReceiver clear loadingFilename again when they act.
     */
    final void startLoader(String filename) {

        if ((filename != null && filename.length() > 0) && !filename.equals(loadingFilename)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torvolix.gas.extra.FILENAME", filename);

            loadingFilename = filename;
            startService(intent);

            // Clears a queued load of the same name so the saver receiver does not start it a
            // second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }


    /**
     * With no registered map, a fresh one is built, registered and loaded, and the old map is
     * simply dropped from this.cacheMap. With a registered map, that map is adopted, optionally
     * after the old map's items are merged into it.
     */
    private void switchToFile(String filename, boolean mergeCurrentMap) {

        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null) {

            // The fresh map is registered before startLoader so it is reachable under the name at
            // once. When LOADED later arrives for the current file, switchToFile runs again with
            // merging, so items gathered meanwhile are kept if the registered map is by then a
            // different object.
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            this.cacheMap.statusListener = cacheStatusListener;

            registerCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            // Both callbacks are set before the map becomes current; without them its status
            // changes would neither be broadcast nor move lastChangeTime.
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = cacheStatusListener;

            // When mergeCurrentMap is true, the items of the previous in-memory map are merged into the
            // registered one. This keeps items collected before a file was set.
            if (mergeCurrentMap && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        // Set after the map swap in both branches, so cacheMap and currentFilename change
        // together.
        currentFilename = filename;
    }


    /**
     * Remembers a download request so that its broadcasts and the foreground job count are handled.
     */
    private void addPendingDownload(String fromUri) {

        // The set is created lazily, and the receivers reset it to null once it empties, so every
        // reader checks for null. ArraySet keeps one copy of each URI, so adding a URI that
        // startDownload already added changes nothing.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }

        this.pendingDownloads.add(fromUri);
    }


    /**
     * Strictly greater: a change stamped with the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }


    /**
     * With no current file, startSaver ignores the empty name, so nothing is written.
     */
    private void saveIfChanged() {

        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }


    /**
     * startSaver registers the current map under the given name, so saving under another name
     * leaves the same map reachable from both registry entries.
     */
    private void saveFile(String filename) {

        startSaver(filename, cacheMap);
    }


    private void saveCurrentFile() {

        // This registration happens even when startSaver drops the request because a save of this
        // name is in flight, so a later switch back to the name finds this map.
        registerCacheMap(currentFilename, cacheMap);
        saveFile(currentFilename);
    }


    // Local broadcasts

    final void broadcastLoaded(String filename) {
        // The DEFAULT category matches the filters that receivers in this class build with
        // CATEGORY_DEFAULT, and local broadcasts reach only receivers inside this app.
        Intent intent = new Intent();
        intent.setAction("com.torvolix.gas.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvolix.gas.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastStatusChange(String url, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.torvolix.gas.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status travels as its enum constant name, so a receiver must turn it back with
        // valueOf; the URL goes in the FILE extra.
        intent.putExtra("com.torvolix.gas.extra.STATUS", status.name());
        intent.putExtra("com.torvolix.gas.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so a receiver cannot tie this error to a
     * URI or a cache file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torvolix.gas.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvolix.gas.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Uses the same action as broadcastError, but puts the message in ERROR_MESSAGE and the URI in
     * FILE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.torvolix.gas.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvolix.gas.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torvolix.gas.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Returns false for a null URI and while no download is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }


    /**
     * Broadcast that loading or saving a cache file was cancelled.
     *
     * @param filename the cache file name
     */
    final void broadcastCancelled(String filename) {
        // Sent for both loader and saver cancellations, which the receiver can tell apart only by
        // the file name.
        Intent intent = new Intent();
        intent.setAction("com.torvolix.gas.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvolix.gas.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvolix.gas.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvolix.gas.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvolix.gas.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent instead of starting a download when the item is flagged cached and its file exists;
     * startDownload then returns true without counting a job.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvolix.gas.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvolix.gas.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvolix.gas.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvolix.gas.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvolix.gas.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvolix.gas.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * The channel id "audio_cache" must match the channel onCreate creates on API 26 and above, or
     * the notification cannot be shown there. startDownload clears the content text before each
     * build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }


    /*================================ Interface methods ==================================*/

    /**
     * Set the current active file
     *
     * @param filename the file corresponding with the content
     */
    public final void setCurrentFile(String filename) {

        // The name must be non-null; an empty name is ignored. The same name returns at once. With
        // no current file yet, switchToFile merges, keeping items gathered before a file was
        // chosen. Otherwise the current map is saved under the old name and the switch does not
        // merge. A null cacheMap skips straight to a non-merging switch.
        if (filename.length() > 0) {

            if (cacheMap != null) {

                if (filename.equals(currentFilename)) {

                    return;
                } else if (currentFilename == null || currentFilename.length() <= 0) {

                    switchToFile(filename, true);
                    return;
                }

                // Must run before switchToFile, because saveCurrentFile reads currentFilename and
                // cacheMap, and switchToFile replaces both.
                saveCurrentFile();
            }

            switchToFile(filename, false);
        }
    }


    /**
     * Loads another cache file so that it is merged with the current one and then deleted,
     * unless it is the current file or already known to be missing.
     *
     * @param filename the cache file to merge
     */
    public final void mergeCacheFile(String filename) {

        // The name must be non-null. The result comes back to the merge branch of
        // AudioCacheLoaderReceiver, which folds the current items into the loaded map, deletes the
        // file and flags it as not found. loadingFilename is not set here, so a merge does not
        // block a normal load.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torvolix.gas.extra.FILENAME", filename);
            intent.putExtra("com.torvolix.gas.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }


    /**
     * Downloads a media file into the cache
     *
     * @param url the Uri string of the original path to the file
     * @return whether the operation was successful
     */
    public final boolean downloadFile(String url) {

        // Same as startDownload with no overwrite, no autoplay and no autoplay intent.
        return startDownload(url, false, false, null);
    }


    public final boolean isItemCached(String url) {

        if (cacheMap != null) {

            return cacheMap.isCached(url);
        }

        return false;
    }


    public final boolean isItemDownloaded(String url) {

        if (cacheMap != null) {

            return cacheMap.hasItem(url);
        }

        return false;
    }


    public final String getItemPath(String url) {

        if (cacheMap != null) {

            return cacheMap.getPath(url);
        }

        // Returns an empty string, not null, when there is no map; getItemTempPath and
        // getCacheDirectory do the same.
        return "";
    }


    public final String getItemTempPath(String url) {

        if (cacheMap != null) {

            return cacheMap.getTempPath(url);
        }

        return "";
    }


    /**
     * Returns a cache item for display
     *
     * @param url the Uri string of the original path to the file
     * @return the corresponding cache item
     */
    public final CacheItem getCacheItem(String url) {

        if (cacheMap != null) {

            return cacheMap.getItem(url);
        }

        // Returns CacheItem.empty() rather than null when there is no map.
        return CacheItem.empty();
    }


    /**
     * Sets whether an item's file is held in the cache
     *
     * @param url the Uri string of the original path to the file
     */
    public final void setItemFlag(String url, boolean cached) {

        if (cacheMap != null) {
            cacheMap.setCached(url, cached);
        }
    }


    /**
     * Updates a cache item with the specified status.
     *
     * @param url    the Uri string of the original path to the file
     * @param status the download status
     */
    public final void setItemStatus(String url, CacheItem.Status status) {

        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public final void setItemProgressWithStatus(String url, int progress, CacheItem.Status status) {

        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(url, progress, status);
        }
    }

    /**
     * Updates a cache item transfer progress
     *
     * @param url      the Uri string of the original path to the file
     * @param progress the progress of the download
     */
    public final void setItemProgress(String url, int progress) {

        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }


    /**
     * Retrieve the cache directory
     *
     * @return the cache directory pathname
     */
    public final String getCacheDirectory() {

        if (cacheMap != null) {

            return cacheMap.getDirectory();
        }

        return "";
    }


    /**
     * Downloads a media file into the cache
     *
     * @param url the Uri string of the original path to the file
     * @return whether the operation was successful
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {

        // if download is pending, don't try it again
        if (isPendingDownload(url)) {
            // A second request for a pending URI reports success without counting another job, so
            // the count stays matched to one result broadcast.
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {

            // The shortcut needs both the cached flag and the file on disk; an item flagged cached
            // whose file is gone falls through to a fresh download at a new path.
            if (!overwrite && cacheMap.isCached(url)) {
                // If not overwriting, then check cache map first
                String filePath = cacheMap.getPath(url);
                File file = new File(filePath);

                if (file.exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, filePath);
                    return true;
                }
            }

            // Without a network, the method returns false before any status change, foreground
            // notification or job count.
            if (NetworkUtils.isNetworkAvailable()) {

                // set the item status to queued for tracking
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                // Creates the cache directory and any missing parents; an existing directory
                // leaves mkdirs returning false, and the result is not checked.
                new File(cacheMap.getDirectory()).mkdirs();

                // A new path from createPath replaces any earlier one before it is read back for
                // the TO_PATH extra.
                cacheMap.setPath(url, cacheMap.createPath(url));

                final String mimeHtml = "text/html";

                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.torvolix.gas.extra.FROM_URI", url);
                downloadIntent.putExtra("com.torvolix.gas.extra.TO_PATH", cacheMap.getPath(url));
                downloadIntent.putExtra("com.torvolix.gas.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.torvolix.gas.extra.AUTOPLAY", autoplay);
                // The name comes back in every result broadcast; if the current file changes
                // meanwhile, FileDownloaderReceiver treats the result as belonging to another file
                // and routes it through AudioCacheUpdater.
                downloadIntent.putExtra("com.torvolix.gas.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.torvolix.gas.extra.TIMESTAMP", System.currentTimeMillis());

                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.torvolix.gas.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                downloadIntent.putExtra("com.torvolix.gas.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
                unacceptableMIMETypes.add(mimeHtml);
                downloadIntent.putStringArrayListExtra("com.torvolix.gas.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);

                // The foreground notification is shown and a job counted only for a download that
                // starts, so each count is lowered by its result.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The job is counted and the service put in the foreground before the download
                // service starts, so no result broadcast can arrive before the count includes it.
                startForegroundNotification(notification);

                startService(downloadIntent);

                // Added last so that a repeat request for the same URI returns early at the
                // pending check above.
                addPendingDownload(url);
                return true;
            }
        }

        return false;
    }


    /**
     * Cancels a pending download request
     *
     * @param url the Uri string of the original path to the file
     */
    public final void cancelDownload(String url) {

        // Sends a cancel only while the item is QUEUED or DOWNLOADING. The job count is not
        // touched here; the CANCELLED broadcast from the downloader lowers it.
        if (cacheMap != null && url != null && url.length() > 0) {

            CacheItem.Status status = cacheMap.getStatus(url);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

                final Intent cancelDownloadIntent = new Intent("com.torvolix.gas.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelDownloadIntent.putExtra("com.torvolix.gas.extra.FROM_URI", url);
                cancelDownloadIntent.putExtra("com.torvolix.gas.extra.TIMESTAMP", System.currentTimeMillis());
                cancelDownloadIntent.putExtra("com.torvolix.gas.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelDownloadIntent);
            }
        }
    }


    /**
     * Deletes a file from the cache directory
     *
     * @param url the Uri string of the original path to the file
     * @return whether the operation was successful
     */
    public final boolean deleteCacheFile(final String url) {

        // Returns true whenever the item is flagged cached, even when its path is empty or the
        // file is deleted later in the background; the result of that delete is reported through a
        // DELETED or error broadcast. A file already missing has its flags reset at once, with no
        // DELETED broadcast.
        if (cacheMap != null && url != null && url.length() > 0) {

            if (cacheMap.isCached(url)) {
                final String path = cacheMap.getPath(url);

                if (path != null && path.length() > 0) {
                    final File file = new File(path);

                    if (file.exists()) {

                        // The callback reads the cacheMap field when it runs, not when it was
                        // made, so it updates whichever map is current at that time.
                        FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                            public final void onDeleted(boolean success) {

                                if (success) {
                                    cacheMap.setCached(url, false);
                                    cacheMap.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };

                        new FileDeleteTask(callback).execute(path);
                    } else {
                        cacheMap.setCached(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }


    /*=================================== Receivers =======================================*/

    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        /**
         * Registered in onCreate for the five FileDownloader actions. As an inner class it reads
         * and writes the outer service's fields directly. Results for the current file are
         * handled; others are handled only if the current map knows the URI, and DOWNLOADED
         * results for other files are also passed to AudioCacheUpdater.
         */
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Downloads for the current cache file are always handled, others only if the item is known.
            String filename = intent.getStringExtra("com.torvolix.gas.extra.AUDIO_CACHE_FILENAME");
            // A missing extra gives false. A download started before any file was set carries an
            // empty name, and while currentFilename is still empty, "" equals "" gives true.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.torvolix.gas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvolix.gas.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {

                    String toPath = intent.getStringExtra("com.torvolix.gas.extra.TO_PATH");

                    // set the item status for tracking
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // Marks the URI as pending for a download announced by the downloader; it does
                    // not change activeJobCount.
                    addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.torvolix.gas.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.torvolix.gas.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.torvolix.gas.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.torvolix.gas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Example: a request made for file A finishes after a switch to B. If B's map
                // knows the URI and it is pending, the count drops here and the later updater
                // SAVED broadcast finds it no longer pending. If B's map does not know it, this
                // block is skipped and the updater SAVED handler lowers the count, so each path
                // lowers it once.
                boolean decrement = true;

                String fromUri = intent.getStringExtra("com.torvolix.gas.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrent || cacheMap.hasItem(fromUri)) {

                        String toPath = intent.getStringExtra("com.torvolix.gas.extra.TO_PATH");

                        // set the item status for tracking
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The item is flagged cached and DOWNLOADED before the autoplay intent is
                        // sent, so whatever that intent starts can already read it as downloaded.
                        if (intent.getBooleanExtra("com.torvolix.gas.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.torvolix.gas.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone
                                }
                            }
                        }

                        // Only a result that is neither for the current file nor pending keeps the
                        // count unchanged.
                        if (!isCurrent && !isPendingDownload(fromUri)) {
                            decrement = false;
                        }

                        // Removed before broadcastDownloaded, so a listener that reacts by
                        // requesting the same URI again starts a new download instead of hitting
                        // the pending shortcut.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (decrement) {

                            // The clamp keeps the count at zero or above when more results arrive
                            // than were counted in this instance.
                            activeJobCount--;

                            if (activeJobCount <= 0) {
                                activeJobCount = 0;

                                // The map is saved once, when the last job ends, rather than after
                                // each item, and the save is requested before the foreground
                                // notification is removed.
                                saveIfChanged();

                                // Once all downloading tasks have been completed
                                // it's safe to pull the service out of the foreground.
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above already handled the item, so the file the
                    // request belonged to also records the download. All three values must be
                    // non-empty.
                    if (!isCurrent) {
                        // let AudioCacheUpdater mark the item as downloaded in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.torvolix.gas.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            Intent updateIntent = new Intent("com.torvolix.gas.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every original extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, which the updater SAVED handler below reads
                                // back, before the file name, KEY and PATH are set.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.torvolix.gas.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.torvolix.gas.extra.KEY", fromUri);
                            updateIntent.putExtra("com.torvolix.gas.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

                return;
            }

            // Shows only the file name from TO_PATH, cut at the last '/' or, failing that, the
            // last '\'; for "/music/cache/x.mp3" the label is "x.mp3".
            if ("com.torvolix.gas.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvolix.gas.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {

                    // Missing byte extras default to 0; with max 0, progress 0 and indeterminate
                    // false the notification shows no progress bar.
                    long progressBytes = intent.getLongExtra("com.torvolix.gas.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.torvolix.gas.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.torvolix.gas.extra.TO_PATH");
                    String fileLabel = "";

                    if (filePath != null) {
                        fileLabel = filePath;
                        // strip the pathname for display
                        int index = fileLabel.lastIndexOf('/');

                        if (index < 0) {
                            index = fileLabel.lastIndexOf('\\');
                        }

                        if (index >= 0) {
                            fileLabel = fileLabel.substring(index + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileLabel)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the id given to startForeground, so the foreground notification is
                    // updated in place rather than a second one posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            // Unlike DOWNLOADED, a cancellation for another file is not passed to
            // AudioCacheUpdater; the count drops only when the result is for the current file or
            // the URI is pending.
            if ("com.torvolix.gas.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvolix.gas.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {

                    // set the item status for tracking
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPendingDownload(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeJobCount--;

                        if (activeJobCount <= 0) {
                            activeJobCount = 0;

                            saveIfChanged();

                            // Once all downloading tasks have been completed
                            // it's safe to pull the service out of the foreground.
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            // Follows the same count rule as CANCELLED, after the UI has been told about the
            // error.
            if ("com.torvolix.gas.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvolix.gas.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {

                    // set the item status for tracking
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // The error message is relayed to the UI in the FILE extra.
                    String message = intent.getStringExtra("com.torvolix.gas.extra.ERROR_MESSAGE");

                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.torvolix.gas.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.torvolix.gas.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || isPendingDownload(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeJobCount--;

                        if (activeJobCount <= 0) {
                            activeJobCount = 0;

                            saveIfChanged();

                            // Once all downloading tasks have been completed
                            // it's safe to pull the service out of the foreground.
                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles the broadcasts of AudioCacheLoader and relays them as AudioCache broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }


        /**
         * Registered in onCreate for the four AudioCacheLoader actions. Each branch first checks
         * MERGE_AND_DELETE, because merge requests from mergeCacheFile and normal loads from
         * startLoader share these actions.
         */
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // This broadcast is sent after a file is loaded into the cache map.
            if ("com.torvolix.gas.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra("com.torvolix.gas.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.torvolix.gas.extra.MERGE_AND_DELETE", false);

                    // Example: B is current and mergeCacheFile(A) loaded A. The map registered
                    // under A receives B's items, becomes current, is registered under B, A's file
                    // is deleted and flagged, A's registry entry is removed, and lastChangeTime
                    // moves so that the next saveIfChanged writes B. With no map registered under
                    // A nothing happens.
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

                            AudioCacheMap cacheMap = getCacheMap(filename);

                            if (cacheMap != null) {

                                if (cacheMap != null) {
                                    cacheMap.deleteCallback = deleteCallback;
                                    cacheMap.statusListener = cacheStatusListener;

                                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        cacheMap.merge(AudioCacheService.this.cacheMap);
                                    }

                                    AudioCacheService.this.cacheMap = cacheMap;

                                    // With an empty currentFilename, registerCacheMap ignores the
                                    // call, and the adopted map stays unregistered.
                                    registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in a FileDeleteTask whose
                                // callback does nothing, so its outcome is not reported.
                                final File toDeleteFile = getFileStreamPath(filename);
                                final String toDeletePath = toDeleteFile.getAbsolutePath();

                                if (toDeleteFile.exists()) {

                                    FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                                        public final void onDeleted(boolean success) {
                                        }
                                    };

                                    new FileDeleteTask(callback).execute(toDeletePath);
                                }

                                // Flagged even if deletion later fails, so later mergeCacheFile
                                // calls for this name are skipped.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && audioCacheMaps != null) {

                                    audioCacheMaps.remove(filename);
                                }

                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                                return;
                            }
                        }
                    } else {

                        // Only a load for the current file is applied; a LOADED broadcast for any
                        // other name is ignored.
                        if (filename.equals(currentFilename)) {
                            // Adopts the map registered under the name and merges into it the
                            // items gathered in the previous map while the load ran, when the two
                            // are different objects.
                            switchToFile(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            // Cleared last so the same name can be loaded again afterwards.
                            loadingFilename = "";
                        }
                    }
                }

                return;
            }

            // Acts only for the name currently loading; merge loads never set loadingFilename, so
            // their cancellations are not relayed.
            if ("com.torvolix.gas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.torvolix.gas.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }

                return;
            }

            if ("com.torvolix.gas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.torvolix.gas.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torvolix.gas.extra.MERGE_AND_DELETE", false);

                // Only a missing merge source is flagged, so later merges skip it; a normal load
                // of a missing file gives an error broadcast and no flag.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }

                return;
            }

            if ("com.torvolix.gas.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.torvolix.gas.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torvolix.gas.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped without flagging the file, so a later
                // mergeCacheFile call tries that name again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }

                return;
            }
        }

    }

    /**
     * Handles the broadcasts of AudioCacheSaver and starts a queued load once saving is over.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }


        /**
         * Each of the three outcomes clears savingFilename and starts any queued load; only SAVED
         * moves lastSaveTime, so after a cancellation or error the changes still count as unsaved.
         */
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // This broadcast is sent after the cache map is saved to a file.
            if ("com.torvolix.gas.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra("com.torvolix.gas.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // Stamped when the SAVED broadcast arrives; later hasChangedSinceSave checks
                    // compare against this time.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.torvolix.gas.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.torvolix.gas.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // Cleared before the queued load starts, so a new save request for the same
                    // name is no longer dropped by startSaver.
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {

                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }

            if ("com.torvolix.gas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra("com.torvolix.gas.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {

                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }

            if ("com.torvolix.gas.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra("com.torvolix.gas.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {

                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

                return;
            }
        }

    }

    /**
     * Handles the broadcasts of AudioCacheUpdater for downloads that belong to other cache files.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }


        /**
         * Registered in onCreate for the three AudioCacheUpdater actions, which carry the URI in
         * KEY. Unlike FileDownloaderReceiver, these branches lower the job count only for pending
         * URIs and never test the current file.
         */
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.torvolix.gas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvolix.gas.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeJobCount--;

                    if (activeJobCount <= 0) {
                        activeJobCount = 0;

                        saveIfChanged();

                        // Once all downloading tasks have been completed
                        // it's safe to pull the service out of the foreground.
                        stopForeground(true);
                    }
                }

                return;
            }

            if ("com.torvolix.gas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.torvolix.gas.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeJobCount--;

                    if (activeJobCount <= 0) {
                        activeJobCount = 0;

                        saveIfChanged();

                        // Once all downloading tasks have been completed
                        // it's safe to pull the service out of the foreground.
                        stopForeground(true);
                    }
                }

                return;
            }

            // This broadcast is sent after AudioCacheUpdater has saved the downloaded item.
            if ("com.torvolix.gas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // Fires the autoplay intent for downloads finished on behalf of another cache
                // file. DOWNLOADED is broadcast in both branches, but the count drops only if the
                // URI is still pending, which is the case when FileDownloaderReceiver skipped the
                // item.
                String fromUri = intent.getStringExtra("com.torvolix.gas.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {

                    String toPath = intent.getStringExtra("com.torvolix.gas.extra.PATH");

                    if (intent.getBooleanExtra("com.torvolix.gas.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.torvolix.gas.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone
                            }
                        }
                    }

                    if (isPendingDownload(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeJobCount--;

                        if (activeJobCount <= 0) {
                            activeJobCount = 0;

                            saveIfChanged();

                            // Once all downloading tasks have been completed
                            // it's safe to pull the service out of the foreground.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }

                return;
            }
        }

    }


    /*=================================== Service methods =================================*/

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }


    /**
     * The order matters: NetworkUtils gets its context and the broadcast manager is fetched before
     * any receiver is registered, and the channel exists before startDownload can build a
     * notification on it.
     */
    public void onCreate() {

        super.onCreate();

        NetworkUtils.context = getApplicationContext();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; the id "audio_cache" matches the builder. Low
        // importance with lights and vibration off keeps progress updates silent, and secret
        // lockscreen visibility hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces the map only if it is null or the EMPTY sentinel; otherwise the map built in
        // the constructor is kept and receives its listener below.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvolix.gas.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvolix.gas.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvolix.gas.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torvolix.gas.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvolix.gas.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvolix.gas.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torvolix.gas.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torvolix.gas.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset on registration so a stale name cannot block the first save request.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvolix.gas.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torvolix.gas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torvolix.gas.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torvolix.gas.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvolix.gas.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torvolix.gas.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torvolix.gas.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    /**
     * Receivers are unregistered first, so no result broadcast reaches this instance afterwards.
     * The final saveIfChanged registers the map before this instance drops it, so the saver can
     * still reach it by name, and the callbacks are detached so the registered map no longer calls
     * back into this service.
     */
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }


    public void onLowMemory() {

        super.onLowMemory();
    }


    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it, so this
     * method sees only intents that callers sent. Each call handles one action, and unknown
     * actions are ignored.
     */
    public int onStartCommand(final Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.torvolix.gas.AudioCache.action.START")) {

            // nothing to do
        } else if (action.equals("com.torvolix.gas.AudioCache.action.SAVE_CACHE")) {

            // A missing or empty name falls back to the current file; if both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra("com.torvolix.gas.extra.FILENAME");

            if (filename == null || filename.length() == 0) {

                if (currentFilename != null && currentFilename.length() > 0) {

                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is later than
            // lastSaveTime.
            boolean only_if_changed = intent.getBooleanExtra("com.torvolix.gas.extra.ONLY_IF_CHANGED", false);

            if (!only_if_changed || hasChangedSinceSave()) {

                saveFile(filename);
            }
        } else if (action.equals("com.torvolix.gas.AudioCache.action.LOAD_CACHE")) {

            // Falls back to the current file like SAVE_CACHE; startLoader then drops the request
            // if that name is already loading.
            String filename = intent.getStringExtra("com.torvolix.gas.extra.FILENAME");

            if (filename == null || filename.length() == 0) {

                if (currentFilename != null && currentFilename.length() > 0) {

                    filename = currentFilename;
                }
            }

            startLoader(filename);
        } else if (action.equals("com.torvolix.gas.AudioCache.action.SET_ITEM")) {

            // nothing to do
        } else if (action.equals("com.torvolix.gas.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.hasExtra("com.torvolix.gas.extra.OVERWRITE") && intent.getBooleanExtra("com.torvolix.gas.extra.OVERWRITE", false);

            boolean autoplay = intent.hasExtra("com.torvolix.gas.extra.AUTOPLAY") && intent.getBooleanExtra("com.torvolix.gas.extra.AUTOPLAY", false);

            // Passed on even when autoplay is false; startDownload attaches it to the request
            // whenever it is non-null.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvolix.gas.extra.AUTOPLAY_INTENT");

            startDownload(intent.getStringExtra("com.torvolix.gas.extra.FROM_URI"), overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.torvolix.gas.AudioCache.action.DELETE")) {
            // The boolean result is not used; the outcome reaches the UI through DELETED or error
            // broadcasts.
            deleteCacheFile(intent.getStringExtra("com.torvolix.gas.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }


    public void onTaskRemoved(Intent intent) {

        super.onTaskRemoved(intent);
    }

    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }
}
