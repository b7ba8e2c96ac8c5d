package com.torvolix.gas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.torvolix.gas.Playlist.PlaylistExpander;
import com.torvolix.gas.Playlist.PlaylistFileIo;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p/>
 * A service to manage playlists.
 * <p/>
 */
public class Audio564866_PlaylistManager extends IntentService {
    /**
     * Requests arrive as intents with the ACTION_ constants and are handled one at a time on the
     * IntentService worker thread. Results go out as local broadcasts with the BROADCAST_
     * constants.
     */
    private static final String ACTION_PREFIX = "com.torvolix.gas.Audio564866.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.torvolix.gas.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * This is ACTION_PREFIX with its trailing dot dropped, e.g. "...Audio564866.PlaylistManager."
     * becomes "...Audio564866.PlaylistManager". It names the preferences file that holds the last
     * status.
     */
    private static final String PRIVATE_DATA_FILE_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String DATA_KEY_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistFileIo store;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This field is static, so the current playlist outlives any single service instance and can
     * be read by callers without one.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * A simple constructor for the service.
     */
    public Audio564866_PlaylistManager() {
        super("Audio564866_PlaylistManager");
    }

    /**
     * @return The Status of the most recent operation
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        // The status is read from shared preferences, not from the instance field, so static
        // callers see it without a running service.
        final SharedPreferences sp = contextWrapper.getSharedPreferences(PRIVATE_DATA_FILE_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(DATA_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Renaming a constant makes previously stored values unreadable.
            statusValue = PlaylistStatus.valueOf(sp.getString(DATA_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusValue;
    }

    /**
     * Convenience method to find out whether the service is expanding a playlist.
     *
     * @return Whether the service is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to find out whether the service is either loading a file, or expanding a playlist.
     *
     * @param contextWrapper The ContentWrapper calling the method.
     * @return True if the service is either loading or expanding, or false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        final PlaylistStatus statusValue = getStatus(contextWrapper);
        return (statusValue == PlaylistStatus.LOADING) || statusValue == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to find out whether the service is either saving a file, or expanding a playlist.
     *
     * @param contextWrapper The ContentWrapper calling the method.
     * @return True if the service is either saving or expanding, or false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus statusValue = getStatus(contextWrapper);
        return statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING;
    }

    /**
     * @return The ACTION_PREFIX used by the class
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the currentPlaylist
     *
     * @param playlist The playlist to make the currentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the currentPlaylist
     *
     * @return The currentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates an intent that will load a playlist with the specified file name.
     *
     * @param context  The Context the Audio564866_PlaylistManager is running in.
     * @param fileName The name of the file to load the playlist from.
     * @return The load intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio564866_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A value of 0 means no age limit. Without this extra, onHandleIntent would apply its
        // one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads a playlist from a file with the passed fileName.
     *
     * @param filename The filename of the file to load.
     * @param maxAge   The maximum age of the playlist in milliseconds, or 0 or less for no limit.
     * @return The loaded playlist or null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        store = new PlaylistFileIo();
        Playlist restored = null;
        if (store != null) {

            try {

                // The time is taken before loading, so the age is measured from the start of the
                // load, not its end.
                final long now = System.currentTimeMillis();
                store.load(this, filename);

                // On cancel the status is left as set by the caller (LOADING), a file that is not
                // a saved playlist is a load error, and null is returned.
                if (!store.isCancelled() && !store.isFailed()) {

                    final long age = now - store.timestamp;
                    // With maxAge of 0 or less, any age is accepted. Otherwise the playlist is
                    // accepted only when 0 <= age <= maxAge. For example, with maxAge 86400000 a
                    // timestamp two hours old (age 7200000) passes, and a future timestamp
                    // (negative age) counts as stale.
                    if (maxAge <= 0 || (!(age < 0 || age > maxAge))) {

                        restored = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(restored);

                    } else {
                        // playlists older than maxAge are not used
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass of it. It maps a missing file to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return restored;
    }

    /**
     * Saves the passed in playlist to the file with the passed in fileName.
     *
     * @param playlist The playlist to save.
     * @param fileName The name of the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist, or a null or empty file name, skips saving and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFileIo(playlist);

            if (store != null) {
                try {
                    store.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    // This return keeps a successful save from reaching the error path below.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the status to the new passed in value.
     *
     * @param status The new PlaylistStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is also persisted so the static getStatus helpers can observe it.
        saveStatus(DATA_KEY_STATUS, status);
    }

    /**
     * Saves information to the private data file associated with this class - private ones, that is :-)
     *
     * @param key   The key for the value to be stored.
     * @param value The value to be stored keyed by key.
     */
    private void saveStatus(String key, PlaylistStatus value) {

        final SharedPreferences sharedPref = this.getSharedPreferences(PRIVATE_DATA_FILE_NAME, MODE_PRIVATE);
        if (sharedPref != null) {

            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is current before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that an error has occurred while loading, expanding or saving a playlist.
     *
     * @param fileName   The name of the file being used at the time of the error.
     * @param playlistId The id of the playlist that was being expanded at the time of the error.
     */
    private void broadcastError(String fileName, String playlistId) {

        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so callers must set the status before broadcasting
        // the error.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Lets broadcast listeners know that a playlist has been successfully saved.
     *
     * @param fileName The file the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String fileName) {

        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called to handle an intent to start the service, or to perform any work requested by
     * the intent.
     * <p/>
     * If no intent is to be handled, no work will be done.
     *
     * @param intent The intent to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is set before validation, and every exit below replaces it, except a
                // failed load that is neither cancelled nor an exception.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first, so a cancelled load is reported as
                // CANCELLED_LOADING even when a playlist came back.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist == null) {

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                } else if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared current playlist is replaced only on a successful load, before
                    // receivers are notified.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expanding always works on the shared current playlist. It needs a prior load or
                // setCurrentPlaylist; otherwise the result is ERROR_EXPANDING with no ids.
                Playlist toExpand = currentPlaylist;
                Playlist expanded = null;

                if (toExpand != null) {

                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    boolean save = false;
                    String fileName = "";
                    final String playlistId = toExpand.id;

                    // All four resource ids must be supplied. getStringArray throws
                    // Resources.NotFoundException for a missing id such as the default 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is considered only for a non-empty name. A null name still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;

                    } else if (toExpand != null) {

                        final Resources r = this.getResources();
                        if (r != null) {
                            expander = new PlaylistExpander(toExpand.id, toExpand.name);
                            if (expander != null) {

                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.description = toExpand.description;
                                expander.imageUrl = toExpand.imageUrl;
                                expander.category = toExpand.category;
                                expander.source = toExpand.source;
                                // Metadata is copied from the source playlist before building, so
                                // the expanded playlist keeps its description, image, category and
                                // source.
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins over any result it may have produced.
                    if (expander != null && expander.isCancelled() == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {

                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(toExpand);

                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before broadcasting, so receivers
                            // that call getCurrentPlaylist get the expanded one.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, fileName);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // With no current playlist or no file name, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This is called when either startService() or startForegroundService() are called.
     *
     * @param intent  The Intent used to start the service.
     * @param flags   Additional data about the start request.
     * @param startId A unique integer representing this start request.
     * @return A constant indicating how the system should handle the service
     * if it is killed because of low memory.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would queue it behind the running job.
            if (action != null && ACTION_CANCEL.equals(action)) {
                // The flag, the store state and the expander are all marked so that whichever job
                // is in progress sees the cancellation.
                cancelled = true;
                if (store != null) {
                    store.state = PlaylistFileIo.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {

        // A store that is loading is cancelled, but not one working while the status is SAVING, so
        // a requested save is left to run.
        if (status != PlaylistStatus.SAVING && store != null && store.isRunning()) {
            store.state = PlaylistFileIo.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
