/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through app-local broadcasts. The status goes both into a field and into
 * shared preferences, so other components can query it through the static readers without binding
 * to the service. A loaded or expanded playlist is kept in a static field; expand and save read
 * that field, so they depend on an earlier load or expand. A cancel request is handled on the main
 * thread in onStartCommand, which sets the flags and cancel states that the worker checks after
 * each step.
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

public class Audio564848_PlaylistManager extends IntentService {
  
  /**
   * Set in onCreate, so it exists before any intent is handled; every broadcast goes only to
   * receivers in this app's process.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel the fileIo,
   * expander and flag while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistFileIo fileIo;
  /**
   * Set only by the expand action, but the load branch also checks it, so an expander that was
   * cancelled earlier in this service instance makes a later load report CANCELLED_LOADING.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only in onStartCommand and never reset. Once a cancel arrives, later load or expand
   * requests handled by this instance report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * broadcastError copies this value into EXTRA_STATUS, so setStatus must run before each
   * broadcastError call.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Extra keys use EXTRA_PREFIX, while actions and broadcasts use PREFIX; receivers must match
   * these exact strings.
   */
  private static final String EXTRA_PREFIX = "com.torvolix.gas.PlaylistManager.";
  private static final String PREFS_NAME = "com.torvolix.gas.Audio564848.PlaylistManager";
  private static final String PREFIX = "com.torvolix.gas.Audio564848.PlaylistManager.";
  private static final String ACTION_PREFIX = PREFIX + "action.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  /**
   * Static, so it outlives a single service instance for as long as the process lives. It is
   * written on the worker thread and read through getCurrentPlaylist by other callers.
   */
  private static Playlist currentPlaylist;

  private static final String PREF_STATUS = "STATUS";
  
  /** Creates a new instance with a name of Audio564848_PlaylistManager. */
  public Audio564848_PlaylistManager() {
    // The name is given to the worker thread that runs onHandleIntent.
    super("Audio564848_PlaylistManager");
  }
  
  /**
   * Creates an {@link Intent} for loading a playlist without a maximum age.
   * @param context the {@link Context} the intent will be created in.
   * @param fileName the name of the saved playlist file.
   * @return an {@link Intent} configured to load a playlist with the specified name.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    // The explicit component means only this service receives the intent.
    Intent intent = new Intent(
        ACTION_LOAD, null, context, Audio564848_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A value of 0 turns the age check off; without this extra, onHandleIntent falls back to a
    // one-day limit.
    intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
   * error broadcast. Only a successful save sends the saved broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      this.fileIo = new Playlist.PlaylistFileIo(playlist);
      if (this.fileIo == null) { return; }
      try {
        fileIo.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Loads a playlist from the saved file with the specified filename. If maxAgeMillis is greater
   * than 0, also checks if the playlist is not too old. If it is, the playlist is not returned and
   * the status is set to stale.
   * @param filename the name of the saved playlist file.
   * @param maxAgeMillis the maximum allowable age in milliseconds of the playlist to be loaded. If
   * no maximum age is desired, this should be 0.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Stays null on cancel, failure, stale, not-found and IO-error paths, and the caller treats
    // null as not loaded.
    Playlist playlist = null;
    fileIo = new Playlist.PlaylistFileIo();
    if (fileIo == null) { return playlist; }
    try {
      // The time is taken before reading, so the time spent reading the file does not count toward
      // the age.
      long now = System.currentTimeMillis();
      fileIo.load(this, filename);
      if (fileIo.isCancelled() || fileIo.isFailed()) {
        // Reading was cancelled or stopped, so there is no playlist to return. A file that is not
        // a saved playlist is a load error.
        if (fileIo.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
        return playlist;
      }
      // Example: with a one-day limit of 86,400,000 ms and a file stamped 25 hours ago, the age is
      // 90,000,000, which is over the limit, so the result is STALE. A timestamp in the future
      // gives a negative age and is also STALE.
      long playlistAge = now - fileIo.timestamp;
      if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = fileIo.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told before onHandleIntent stores the playlist and broadcasts.
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      // No playlist file has been saved, nothing to read.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      // IntentService delivers intents one after another, so the branches below never run at the
      // same time.
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        final long maxAge = intent.getLongExtra(
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 
            DateUtils.DAY_IN_MILLIS);         
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after the load returns. Any of the three cancel signals turns
          // the result into CANCELLED_LOADING, even if a playlist was read.
          if (!cancelled && (fileIo == null || !fileIo.isCancelled()) &&
              (expander == null || !expander.isCancelled())) {
            if (playlist == null) {
              Intent statusIntent = new Intent();
              statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status that loadPlaylist set, such as NOT_FOUND, STALE or
              // ERROR_LOADING, so receivers can tell why nothing loaded.
              statusIntent.putExtra(EXTRA_STATUS, status.name());
              statusIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(statusIntent);
            } else {
              Intent statusIntent = new Intent();
              statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced before the broadcast, so receivers that call
              // getCurrentPlaylist get the new playlist.
              setCurrentPlaylist(playlist);
              statusIntent.putExtra(EXTRA_FILENAME, filename);
              if (playlist != null) { statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); }
              broadcastManager.sendBroadcast(statusIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works from the playlist that a previous load or expand stored.
        final Playlist modelPlaylist = getCurrentPlaylist();
        if (modelPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String modelPlaylistId = modelPlaylist.id;
        // Each resource id defaults to 0 when its extra is missing.
        final int filesId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
        final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs both a non-empty filename and the SAVE_AFTER_EXPANDING extra. A null
        // filename passes this test and is then rejected in savePlaylist with ERROR_SAVING.
        final boolean save = !"".equals(filename) && intent.getBooleanExtra(
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, modelPlaylist.id);
          return;
        } else {
          if (modelPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // The new expander is kept in the field so onStartCommand and onDestroy can cancel
              // it while expand runs.
              expander = new Playlist.PlaylistExpander(modelPlaylist.id, modelPlaylist.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesId);
                String[] titles = res.getStringArray(titlesId);
                String[] descriptions = res.getStringArray(descriptionsId);
                String[] trackTypes = res.getStringArray(trackTypesId);
                expander.description = modelPlaylist.description;
                expander.author = modelPlaylist.author;
                expander.category = modelPlaylist.category;
                expander.genre = modelPlaylist.genre;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        // Checked before expandedPlaylist, because a cancelled expander may still return a
        // playlist. That playlist is then dropped.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, modelPlaylistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the model playlist here, while the expanded one becomes the
          // current playlist.
          AudioService.onPlaylistExpanded(modelPlaylist);
          if (expandedPlaylist != null) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the playlist is stored before the broadcast is sent.
            setCurrentPlaylist(expandedPlaylist);
            statusIntent.putExtra(
                EXTRA_PLAYLIST_ID, 
                expandedPlaylist.id);
            broadcastManager.sendBroadcast(statusIntent);
          }
          // The save runs after the expanded broadcast, so receivers get EXPANDED before SAVED or
          // an error.
          if (save) { savePlaylist(expandedPlaylist, filename); }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, modelPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }
  
  /**
   * commit writes synchronously, so a readStatus call from another component sees the new value
   * once this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    saveStatusPref(PREF_STATUS, status);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
    // that is already running on the worker. super still queues the cancel intent, and
    // onHandleIntent ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (fileIo != null) { fileIo.state = Playlist.PlaylistFileIo.CancelMode.CANCELLED; }
      if (expander != null) { expander.cancel(); }
      this.stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * The filename and playlist id extras are added only when non-null; the status always comes from
   * the field.
   */
  private void broadcastError(String filename, String modelPlaylistId) {
    Intent statusIntent = new Intent();
    statusIntent.setAction(BROADCAST_ERROR);
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      statusIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (modelPlaylistId != null) {
      statusIntent.putExtra(EXTRA_PLAYLIST_ID, modelPlaylistId);
    }
    broadcastManager.sendBroadcast(statusIntent);
  }
  
  private void broadcastSaved(String filename) {
    Intent statusIntent = new Intent();
    statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(statusIntent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio564848_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has ever been written to the preferences.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs !=  null && prefs.contains(PREF_STATUS)) {
      result = PlaylistStatus.valueOf(
          prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    
    return result;
  }
  
  private void saveStatusPref(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) { 
        edit.putString(key, status.name());
        edit.commit();
      }
    }
  }

  /**
   * Reads the stored status, so it reflects the most recent setStatus call, from this instance or
   * an earlier one.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onDestroy() {
    // A load still pending or running is cancelled. While SAVING, the fileIo holds a write, which
    // is left to finish.
    if (status != PlaylistStatus.SAVING && fileIo != null && (fileIo.isPending() || fileIo.isRunning())) {
      fileIo.state = Playlist.PlaylistFileIo.CancelMode.CANCELLED;
    }
    // An expand that is pending or running is cancelled when the service is destroyed.
    if (expander != null && (expander.isPending() || expander.isRunning())) { expander.cancel(); }
    super.onDestroy();
  }

  /**
   * Gives other classes the common prefix used in this service's action and broadcast strings.
   */
  public static String getPrefsPrefix() {
    return PREFIX;
  }
}
