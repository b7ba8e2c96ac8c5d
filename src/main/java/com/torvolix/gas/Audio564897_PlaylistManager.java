package com.torvolix.gas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/***
 * IntentService that handles loading, expanding and saving of playlists on a separate thread. Since this is an
 * IntentService, multiple intents are processed one intent at a time.
 ***/
public class Audio564897_PlaylistManager extends IntentService {

    // Local broadcast manager used to notify clients about loading, expanding and saving.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Last status set by this service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /***
     * Set when a cancel request arrives through onStartCommand(); checked before broadcasting results.
     ***/
    private volatile boolean cancelled;

    /** Used to load or save a playlist; can be cancelled from onStartCommand() or onDestroy(). */
    private volatile Playlist.PlaylistFileIo fileIo;

    /***
     * expander used to do a long-running expansion of a playlist, which can be interrupted by a cancel() call from another
     * thread.
     ***/
    private volatile Playlist.PlaylistExpander expander;

    /** Playlist we last loaded or expanded. */
    private static Playlist currentPlaylist;

    // Possible broadcast messages

    private final static String BROADCAST_PLAYLIST_NOT_LOADED_ = "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED_ = "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_LOADED_ = "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED_ = "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR_ = "broadcast.ERROR";

    /**
     * Every action and broadcast is this prefix plus a suffix. Senders and receivers must build
     * the same full string, or equals() in onHandleIntent() matches nothing.
     */
    private final static String ACTION_PREFIX_ = "com.torvolix.gas.Audio564897.PlaylistManager.";
    private final static String ACTION_LOAD_ = "action.LOAD";
    private final static String ACTION_SAVE_ = "action.SAVE";
    private final static String ACTION_EXPAND_ = "action.EXPAND";
    private final static String ACTION_CANCEL_ = "action.CANCEL";

    // Some broadcast, status, and error extra options.
    private final static String EXTRA_FILENAME_ = "com.torvolix.gas.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_STATUS_ = "com.torvolix.gas.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID_ = "com.torvolix.gas.PlaylistManager.extra.PLAYLIST_ID";

    /***
     * Maximum age of a loaded playlist; a value of zero or less disables the age check.
     ***/
    private final static String EXTRA_MAX_AGE_MILLISECS_ = "com.torvolix.gas.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Resource ids of the string arrays used for expanding a playlist.
    private final static String EXTRA_TRACK_TYPES_RES_ID_ = "com.torvolix.gas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID_ = "com.torvolix.gas.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID_ =
        "com.torvolix.gas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_FILES_RES_ID_ = "com.torvolix.gas.PlaylistManager.extra.FILES_RES_ID";

    private final static String EXTRA_SAVE_AFTER_EXPANDING_ =
        "com.torvolix.gas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preference stuff.

    private final static String PREF_NAME_ = "com.torvolix.gas.Audio564897.PlaylistManager";
    private final static String PREF_STATUS_ = "STATUS";

    /***
     * Reads the last status written to the shared preferences.
     ***/
    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = wrapper.getSharedPreferences(PREF_NAME_, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_)) {
            // valueOf() throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name. The default is used only when the key is absent.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX_;
    }

    /***
     * Constructor doesn't do anything special.
     ***/
    public Audio564897_PlaylistManager() {
        super("Audio564897_PlaylistManager");
    }

    /***
     * Create an Intent to load a playlist based on its filename.
     * 
     * @param context
     * @param filename
     * @return the intent, ready to be delivered to PlaylistManager to load the currently-requested playlist.
     ***/
    static Intent createLoadIntent(Context context, String filename) {

        // Explicit component intent, so it reaches only this service.
        final Intent loadIntent = new Intent(Audio564897_PlaylistManager.ACTION_PREFIX_
                + Audio564897_PlaylistManager.ACTION_LOAD_, null, context, Audio564897_PlaylistManager.class);

        loadIntent.putExtra(Audio564897_PlaylistManager.EXTRA_FILENAME_, filename);

        // setting this == 0 means that we do not care when the playlist was last modified.
        loadIntent.putExtra(Audio564897_PlaylistManager.EXTRA_MAX_AGE_MILLISECS_, 0L);

        return loadIntent;
    }

    /** Stores the playlist that later expand and save requests work on. */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static and not volatile. Expand and save intents that follow read whatever was set here
        // last.
        currentPlaylist = playlist;
    }

    // Easier to pull all of the broadcast stuff into a single routine.

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX_ + BROADCAST_ERROR_);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell why it failed, for example CANCELLED_LOADING versus
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS_, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME_, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID_, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX_ + BROADCAST_PLAYLIST_SAVED_);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /***
     * Writes the status under the given key into the shared preferences.
     ***/
    private void writeStatus(final String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME_, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus() issued after this returns sees
                // the new value.
                prefsEditor.commit();
            }
        }
    }

    /***
     * Call this method to update the current status. It also writes the status into the shared preferences, so that
     * clients can read it with readStatus().
     ***/
    private void setStatus(PlaylistStatus status) {

        // The field is updated before the preferences because the broadcast methods read
        // this.status.
        this.status = status;
        writeStatus(PREF_STATUS_, status);
    }

    /***
     * This service determines whether it has to do any long-running loading, expanding or saving based on the intents it
     * receives. Long/repetitive stuff in onHandleIntent() will delay/block handling of subsequent intents.
     ***/
    @Override
    protected void onHandleIntent(final Intent intent) {

        // A null intent is ignored and no status is written.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        /***
         * Assume the filename was not sent with the intent.
         ***/
        String filename = null;

        if ((ACTION_PREFIX_ + ACTION_LOAD_).equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME_);
            // defaults to one day
            long maxAgeCheckMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_, DateUtils.DAY_IN_MILLIS);
            Playlist playlist = null;
            // Null or empty names are rejected before a fileIo is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // createLoadIntent() sends 0, which turns the age check off. An intent without the
                // extra gets the default 86400000 ms = 24 × 3600 × 1000, one day.
                playlist = loadPlaylist(filename, maxAgeCheckMillisecs);

                // Checked after load() returns, so a cancel that arrives mid-load discards the
                // result even if loading finished. The cancelled flag is not cleared anywhere in
                // this class.
                if (cancelled || (fileIo != null && fileIo.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Loading was cancelled, so no result is broadcast.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX_ + BROADCAST_PLAYLIST_LOADED_);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME_, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID_, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX_ + BROADCAST_PLAYLIST_NOT_LOADED_);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS_, status.name());
                    broadcast.putExtra(EXTRA_FILENAME_, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if ((ACTION_PREFIX_ + ACTION_EXPAND_).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so the whole expansion works on one playlist, even if
            // setCurrentPlaylist() runs meanwhile.
            final Playlist playlist = currentPlaylist;
            if (playlist != null) {
                final String playlistId = playlist.id;
                // A missing extra gives id 0. getStringArray(0) throws
                // Resources.NotFoundException, and that exception is not caught here.
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID_, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_, 0);
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID_, 0);

                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME_);
                // Saves only when the flag is true and the path is not "". A null path passes this
                // test, and savePlaylist() then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                    !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_, false) ? true
                            : false;

                Playlist expandedPlaylist = null;

                // A cancel that arrived earlier stops expansion before it starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand() or onDestroy() can cancel it from
                        // another thread.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] filesOrUrls = resources.getStringArray(filesResourceId);

                            // These values are not taken by the constructor, so they are copied
                            // over before building.
                            expander.description = playlist.description;
                            expander.version = playlist.version;
                            expander.author = playlist.author;
                            expander.created = playlist.created;

                            // Argument order is files, titles, descriptions, types. This differs
                            // from the order the extras are read.
                            expandedPlaylist = expander.expand(
                                       filesOrUrls, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancelled mid-expansion: the built playlist is dropped and currentPlaylist keeps
                // the unexpanded one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist as it was before expansion.
                    // currentPlaylist is replaced with the expanded one below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX_ + BROADCAST_PLAYLIST_EXPANDED_);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Later SAVE intents write this expanded playlist.
                        currentPlaylist = expandedPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID_, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast. savePlaylist() then moves the status
                        // on to SAVING and SAVED, or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No playlist was loaded or set, so there is no id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((ACTION_PREFIX_ + ACTION_SAVE_).equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            filename = intent.getStringExtra(EXTRA_FILENAME_);
            // A null currentPlaylist or missing filename ends in ERROR_SAVING inside
            // savePlaylist().
            savePlaylist(currentPlaylist, filename);
        } else if ((ACTION_PREFIX_ + ACTION_CANCEL_).equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    /***
     * Handles cancel requests right away, before any queued intent reaches onHandleIntent().
     ***/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread while onHandleIntent() runs on the worker thread. This lets a
        // cancel reach the running fileIo or expander without waiting in the queue.
        if (intent != null && (ACTION_PREFIX_ + ACTION_CANCEL_).equals(intent.getAction())) {
            cancelled = true;
            if (fileIo != null) {
                fileIo.state = Playlist.PlaylistFileIo.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Ends the service and leads to onDestroy(). Intents still queued behind the running
            // one are not handled.
            stopSelf();
        }

        // The cancel intent is queued too. It reaches onHandleIntent() only as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /***
     * @return The current playlist, updated wherever PlaylistManager last loaded or expanded a list.
     ***/
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /***
     * @param wrapper (typically a BaseActivity)
     ***/
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /***
     * @param wrapper (typically a BaseActivity)
     ***/
    static boolean isLoading(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /***
     * @param wrapper (typically a BaseActivity)
     ***/
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {

        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Standard Android service startup method. */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /***
     * Cancels a running load or expansion. A running save is not cancelled.
     ***/
    @Override
    public void onDestroy() {

        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING
                && fileIo != null && (fileIo.isPending() || fileIo.isRunning())) {
            fileIo.state = Playlist.PlaylistFileIo.CancelMode.CANCELLED;

        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // get out hard if we're expanding.
            expander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The same field as for loading, so a cancel request also sets cancelMode on a saving
            // fileIo.
            fileIo = new Playlist.PlaylistFileIo(playlist);
            if (fileIo != null) {
                try {
                    fileIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioException) {
                    // Only IOException is caught; any other exception propagates out of
                    // onHandleIntent().
                    ioException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMillisecs) {

        fileIo = new Playlist.PlaylistFileIo();
        Playlist playlist = null;
        if (fileIo != null) {
            try {
                // Age is measured from before the load. For example, a timestamp 10,000 ms before
                // start gives age 10,000, which is fresh against an 86,400,000 limit.
                final long loaderStartTime = System.currentTimeMillis();
                fileIo.load(this, filename);

                // When cancelled or failed, null is returned. A cancel leaves the status LOADING;
                // a file that is not a saved playlist is a load error.
                if (!fileIo.isCancelled() && !fileIo.isFailed()) {
                    final long playlistAge = loaderStartTime - fileIo.timestamp;
                    // A timestamp later than the start time gives a negative age and counts as
                    // stale, but only when the check is enabled.
                    if (maxPlaylistAgeInMillisecs > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileIo.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                // FileNotFoundException extends IOException, so this catch must come before the
                // IOException one.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
