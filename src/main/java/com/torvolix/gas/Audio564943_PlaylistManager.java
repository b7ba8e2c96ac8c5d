/*
 * Background service that loads a playlist from a file, expands the current playlist from
 * string-array resources and saves it. It handles one intent at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. The playlist being worked on lives in a
 * static field shared by all three actions, so EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist. Each step records a PlaylistStatus in a field, which broadcasts copy, and in
 * private shared preferences, which the static query helpers read. A CANCEL intent, seen on the
 * main thread in onStartCommand, sets a flag and marks the running store or expander cancelled,
 * and the worker checks these before publishing a result.
 */
package com.torvolix.gas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Persists, loads and expands Playlist instances asynchronously.
 */
public class Audio564943_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names start with this prefix; extra keys use
     * "com.torvolix.gas.PlaylistManager." and do not.
     */
    public static String getPrefix() {
        // The action and broadcast literals in this class spell the prefix out instead of calling
        // this method, so both must be changed together.
        return "com.torvolix.gas.Audio564943.PlaylistManager.";
    }

    /**
	 * mPlaylistStore and mPlaylistExpander are volatile since they are written
	 * on the worker thread during loading, saving or expanding and read in
	 * onStartCommand and onDestroy to cancel the running operation.
	 */
    private volatile Playlist.PlaylistFileIo mPlaylistStore;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;
    /**
     * Set only by a CANCEL intent and never cleared. Once set, later LOAD and EXPAND intents
     * handled by the same instance end as cancelled.
     */
    private volatile boolean mCancelRequested;
    /**
     * Created in onCreate. Every broadcast of this class goes through it, so results are delivered
     * only within this app's process.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
	 * mStatus is volatile since it is written on the worker thread and read
	 * in onDestroy.
	 */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance. EXPAND and SAVE take their playlist from here,
     * not from the intent, so it must be set before those intents are sent.
     */
    private static Playlist mCurrentPlaylist;

    /**
     * Names the worker thread; IntentService hands it one intent at a time, so load, expand and
     * save never overlap within one instance.
     */
    public Audio564943_PlaylistManager() {
        super("Audio564943_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a load started here never ends as
     * STALE. The one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        // Explicit intent aimed at this class, with a null data Uri; onHandleIntent matches on the
        // action string alone.
        Intent intent = new Intent(
                "com.torvolix.gas.Audio564943.PlaylistManager.action.LOAD", null, ctx,
                Audio564943_PlaylistManager.class);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
                "com.torvolix.gas.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result goes out through this local broadcaster, so it must exist before the first
        // intent is handled.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an action that matches no branch (CANCEL included), ends here with no
        // status change and no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torvolix.gas.Audio564943.PlaylistManager.action.LOAD".equals(
                    action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is one day (86400000 ms). createLoadIntent always
                // puts 0.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.torvolix.gas.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename extra.
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets the outcome status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns a playlist only when it sets FRESH.
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                /**
				 * The result is dropped if a cancellation was requested or the
				 * store or the expander was cancelled.
				 */
                if (!mCancelRequested
                        && (mPlaylistStore == null || !mPlaylistStore
                                .isCancelled())
                        && (mPlaylistExpander == null || !mPlaylistExpander
                                .isCancelled())) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        // The intent carries CATEGORY_DEFAULT, so a receiver's IntentFilter must
                        // list that category as well as the action, or it does not match.
                        loadedIntent.setAction("com.torvolix.gas.Audio564943.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        /**
                         * Held in a static field so that it is retained after
                         * this service is destroyed.
                         */
                        setCurrentPlaylist(playlist);
                        // Receivers get only the filename and playlist id; the playlist itself is
                        // read back through getCurrentPlaylist.
                        loadedIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        mBroadcastManager.sendBroadcast(loadedIntent);

                    } else {
                        // PLAYLIST_NOT_LOADED carries mStatus (for example STALE, NOT_FOUND or
                        // ERROR_LOADING), so receivers can tell why nothing was loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.torvolix.gas.Audio564943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.STATUS", mStatus.name());
                        notLoadedIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME", filename);
                        mBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A playlist that loaded anyway is dropped and not made current. The error
                    // broadcast carries CANCELLED_LOADING and the filename.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.torvolix.gas.Audio564943.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // Stored before the null check, so a missing playlist moves EXPANDING straight to
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                /**
				 * The playlist to expand is the current playlist, which must
				 * be set before the intent to expand is issued.
				 */
                Playlist unexpandedPlaylist = mCurrentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is no id to report, so the error carries only
                    // STATUS.
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                // Taken before expanding so that error broadcasts carry the id of the playlist
                // that was asked for.
                final String playlistId = unexpandedPlaylist.id;
                // All four resource ids must be supplied: with the default of 0, getStringArray
                // throws Resources.NotFoundException.
                final int filesResourceId = intent
                        .getIntExtra(
                                "com.torvolix.gas.PlaylistManager.extra.FILES_RES_ID",
                                0);
                final int titlesResourceId = intent
                        .getIntExtra(
                                "com.torvolix.gas.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                final int descriptionsResourceId = intent
                        .getIntExtra(
                                "com.torvolix.gas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                final int typesResourceId = intent
                        .getIntExtra(
                                "com.torvolix.gas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                // Used only as the target of the optional save; the expansion itself never reads
                // it.
                final String filename = intent
                        .getStringExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME");
                // A null filename still gives true here; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent
                                .getBooleanExtra(
                                        "com.torvolix.gas.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                // Checked once before the resources are read. A CANCEL that arrives during expand
                // is caught later through the expander's isCancelled.
                if (mCancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else {
                    // If getResources returned null, playlist stays null and the intent ends as
                    // ERROR_EXPANDING.
                    Resources res = getResources();
                    if (res != null) {
                        // A new expander replaces any left from an earlier intent, so CANCEL and
                        // onDestroy act on this one through the volatile field.
                        mPlaylistExpander = new Playlist.PlaylistExpander(
                                unexpandedPlaylist.id,
                                unexpandedPlaylist.name);
                        if (mPlaylistExpander != null) {
                            String[] files = res.getStringArray(filesResourceId);
                            String[] titles = res
                                    .getStringArray(titlesResourceId);
                            String[] descriptions = res
                                    .getStringArray(descriptionsResourceId);
                            String[] types = res.getStringArray(typesResourceId);
                            // The shuffle mode, repeat mode and next index, and the name as
                            // playlistKey, are copied onto the expander before expand runs.
                            mPlaylistExpander.shuffleMode = unexpandedPlaylist
                                    .shuffleMode;
                            mPlaylistExpander.repeatMode = unexpandedPlaylist
                                    .repeatMode;
                            mPlaylistExpander.nextItemIndex = unexpandedPlaylist
                                    .nextItemIndex;
                            mPlaylistExpander
                                    .playlistKey = unexpandedPlaylist
                                            .name;
                            // Runs on the worker thread. A CANCEL sent meanwhile reaches the
                            // expander through cancel() from the main thread.
                            playlist = mPlaylistExpander.expand(files,
                                    titles, descriptions, types).build();
                        }
                    }
                }
                // Checked before the result is used, so a cancelled expansion never replaces the
                // current playlist, even if expand() returned one.
                if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the playlist as it was before expansion, not the expanded result.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);

                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.torvolix.gas.Audio564943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers calling getCurrentPlaylist see the
                    // expanded playlist.
                    setCurrentPlaylist(playlist);
                    expandedIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    mBroadcastManager.sendBroadcast(expandedIntent);
                    // Runs only after PLAYLIST_EXPANDED has been sent, so receivers hear of the
                    // expansion before the save result.
                    if (saveAfterExpanding) {
                        // savePlaylist stores SAVING and then SAVED or ERROR_SAVING, so the stored
                        // status no longer reads EXPANDED afterwards.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when expansion produced no playlist or the resources were
                    // unavailable.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.torvolix.gas.Audio564943.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // Saves whatever playlist is current when this intent runs, which may be one that
                // an earlier EXPAND left there.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME");
                // SAVE never checks mCancelRequested, so it still runs after a CANCEL handled by
                // this instance.
                savePlaylist(mCurrentPlaylist, filename);
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        // Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
        return mCurrentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        // Package-private so other classes can choose the playlist that EXPAND and SAVE will act
        // on.
        mCurrentPlaylist = playlist;
    }

    /**
     * The field supplies the STATUS extra of broadcasts. The stored copy lets other components
     * query progress through the static methods without a reference to this service.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        // The key "STATUS" must match the one readStatus looks up.
        saveStatus("STATUS", status);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = ctx.getSharedPreferences(
                "com.torvolix.gas.Audio564943.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The default is never used, since contains was checked just above.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;

    }

    /**
     * commit() writes synchronously, so the new status is stored before the worker goes on to the
     * next step.
     */
    private void saveStatus(final String statusKey, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.torvolix.gas.Audio564943.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // The enum name is stored and readStatus turns it back with valueOf, so renaming a
                // PlaylistStatus constant makes an older stored value fail to parse.
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These read the stored status, which survives the process, not the field of a running
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        // For example, LOADING stored at the start of a load gives true, while EXPANDED after a
        // finished expansion gives false.
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        // SAVING holds from the start of savePlaylist until it stores SAVED or ERROR_SAVING.
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylist(final String filename,
            final long maxAgeMilliSecs) {
        // A new store for each load, written to the volatile field so a CANCEL in onStartCommand
        // can mark it while load runs.
        mPlaylistStore = new Playlist.PlaylistFileIo();
        Playlist playlist = null;
        if (mPlaylistStore != null) {
            try {
                // Taken before load, so time spent reading does not count toward the age. Example:
                // max age 86400000 (one day) and a timestamp 90000000 ms before now give STALE. A
                // timestamp 5000 ms ahead of now gives an age of -5000 and is also STALE.
                final long nowMilliSecs = System.currentTimeMillis();
                mPlaylistStore.load(this, filename);
                // A cancelled store yields null without changing the status set here; a failed
                // one is a load error.
                if (!mPlaylistStore.isCancelled()
                        && !mPlaylistStore.isFailed()) {
                    // Age is the gap between the time taken before loading and the store's
                    // timestamp.
                    final long ageMilliSecs = nowMilliSecs
                            - mPlaylistStore.timestamp;
                    // A stored playlist that is too old or dated in the future is stale
                    if (maxAgeMilliSecs > 0) {
                        if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // The only path on which this method returns a non-null playlist.
                    playlist = mPlaylistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (mPlaylistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND rather than ERROR_LOADING. This catch must stay
                // before the IOException one, since FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on every path except FRESH.
        return playlist;

    }

    /**
     * Unlike onHandleIntent, this runs on the main thread, so CANCEL takes effect while the worker
     * is still busy. The intent is still passed to super and queued, but onHandleIntent matches no
     * branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.torvolix.gas.Audio564943.PlaylistManager.action.CANCEL".equals(
                    action)) {
                // LOAD checks this after loading and EXPAND checks it before starting. It stays
                // set for the rest of this instance's life.
                mCancelRequested = true;
                // Marks whichever store the worker created last, for a load or for a save.
                if (mPlaylistStore != null) {
                    // Mark the store as cancelled
                    mPlaylistStore.state = Playlist.PlaylistFileIo.CancelMode.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    // The expander may be null if no EXPAND has run in this instance; the check
                    // above covers that.
                    mPlaylistExpander.cancel();
                }
                // Leads to onDestroy, which cancels the store and expander again if they are still
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the store is not cancelled, so a write already under way is left to
        // finish.
        if (mStatus != PlaylistStatus.SAVING && mPlaylistStore != null
                && (mPlaylistStore.isPending() || mPlaylistStore.isRunning())) {
            // Mark the store as cancelled
            mPlaylistStore.state = Playlist.PlaylistFileIo.CancelMode.CANCELLED;
        }

        // Only an expander that is still pending or running is cancelled. A finished one is left
        // alone, so its isCancelled stays false.
        if (mPlaylistExpander
                != null
                && (mPlaylistExpander.isPending() || mPlaylistExpander
                        .isRunning())) {
            mPlaylistExpander.cancel();
        }
        // IntentService's onDestroy stops the worker's looper, so intents still queued are not
        // handled.
        super.onDestroy();
    }

    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING, as an
     * IOException does.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A store wrapping this playlist replaces the one used for loading, so a later CANCEL
            // or onDestroy looks at this save store.
            mPlaylistStore = new Playlist.PlaylistFileIo(playlist);
            if (mPlaylistStore == null) {
                return;
            }
            try {
                // SAVED is stored only when save returns without an IOException.
                mPlaylistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                /**
				 * Notify listeners that the playlist was saved
				 */
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or after an IOException. The error broadcast carries the
        // filename but no playlist id.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvolix.gas.Audio564943.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The saved broadcast carries only the filename, with no status or playlist id.
        broadcastIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME",
                filename);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * STATUS is always present; filename and playlist id are added only when non-null. Receivers
     * tell failures apart by STATUS.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.torvolix.gas.Audio564943.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets mStatus through setStatus just before calling this, so STATUS names
        // the failure that led here.
        broadcastIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.STATUS",
                mStatus.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                    "com.torvolix.gas.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent
                    .putExtra(
                            "com.torvolix.gas.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
