/*
 * Runs playlist load, expand and save jobs on a background worker, reporting each outcome through
 * local broadcasts and a status name kept in shared preferences. The intent action picks the job.
 * Load reads a stored playlist and rejects it when it is older than a max age. Expand builds a
 * larger playlist from string-array resources on top of the current one, and save writes the
 * current playlist to a file. The loaded or expanded playlist is held in a static field read
 * through getCurrentPlaylist, while a cancel seen in onStartCommand flags the running store or
 * expander, which the worker checks once the load or expansion returns.
 */
package com.torvolix.gas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents reach onHandleIntent one at a time on a single worker thread, in arrival order, so a
 * queued job waits until the running one finishes.
 */
public class Audio564910_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.torvolix.gas.Audio564910.PlaylistManager.";
	
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.torvolix.gas.PlaylistManager.extra.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Max age extra. Zero or a negative value turns off the staleness check in loadPlaylist, and
	 * an absent extra means DEFAULT_MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Broadcast extra holding a PlaylistStatus name, set by the error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * ACTION_PREFIX without its trailing dot, giving
	 * "com.torvolix.gas.Audio564910.PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Assigned in onCreate; every broadcast below relies on that having run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by a cancel intent and read by the worker; nothing in this class sets
	 * it back to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the store of the load or save in progress so the main thread can cancel it.
	 */
	private volatile Playlist.PlaylistFileIo fileIo;
	
	/**
	 * Holds the expander of the expansion in progress so the main thread can cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives the service instance and is shared with every caller of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio564910_PlaylistManager() {
		super("Audio564910_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status, giving UNKNOWN when the key is absent. The stored value is a
	 * constant name written by saveStatus, which valueOf turns back into the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(SHARED_PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context context, String filename) { // no expansion or autosave
		Intent i = new Intent(ACTION_LOAD, null, context, Audio564910_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a stored playlist of any age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Each check reads preferences afresh, not the field, so it works for callers that hold no
		// reference to the running service.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// job is still running on the worker.
		if (intent != null) {
			String action = intent.getAction();
			if (action == null)
				action = "";
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileIo != null) {
					fileIo.state = Playlist.PlaylistFileIo.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}		
		// Every intent, cancel included, is passed on and queued; a cancel then reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left to finish; only a running load is cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (fileIo != null && fileIo.isRunning()) {
				fileIo.state = Playlist.PlaylistFileIo.CancelMode.CANCELLED;
			}
		}
		// Also cancels an expander that is still pending, not only one that is running.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private void setStatus(PlaylistStatus status) {
		// Field and persisted copy are updated together, so broadcasts, which read the field,
		// agree with readStatus.
		this.status = status;
		saveStatus(SHARED_PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key,  value.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means one day; createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name fails without touching storage. With a null name, the error
				// broadcast carries ERROR_LOADING and no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loadPlaylist returns, so a cancel during loading turns any result,
				// even a loaded playlist, into CANCELLED_LOADING.
				if (cancelled || (fileIo != null && fileIo.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success, and receivers fetch it
						// with getCurrentPlaylist using the id sent here.
						Audio564910_PlaylistManager.currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					return;
				}
				// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. If
				// the store was cancelled inside open, it is still LOADING.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status name so receivers can tell a stale playlist from a missing
				// one.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			} else if (ACTION_EXPAND.equals(action)) {
				// Persisted before any check, so isExpanding is true for the whole job, including
				// its early exits until they overwrite it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = Audio564910_PlaylistManager.currentPlaylist;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					Playlist newPlaylist = null;
					// Missing resource ids default to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: with a null filename, "".equals(null) is false, so saving follows
					// the boolean extra alone, and savePlaylist then records ERROR_SAVING. An
					// empty filename never saves.
					boolean saveAfterExpanding = !("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Cancel is checked once before building; a later cancel reaches the expander
					// directly through onStartCommand.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field before expanding so a cancel or onDestroy on the
							// main thread can stop it mid-run.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descrsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.author = basePlaylist.author;
								expander.extras = basePlaylist.extras;
								newPlaylist = expander.expand(files, titles, descriptions,
									trackTypes).build();
							}
						}
					}
					// Cancellation wins over whatever expand produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the base playlist, since currentPlaylist is not replaced until
						// the broadcast below.
						AudioService.onPlaylistExpanded(basePlaylist);
						if (newPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio564910_PlaylistManager.currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save runs in the same job on the worker, so the status moves
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// No current playlist to expand; the error broadcast carries neither filename
					// nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or name is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio564910_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IO error. Every case
	 * except cancel records its own status; a failure is a load error.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		fileIo = new Playlist.PlaylistFileIo();
		if (fileIo != null) {
			try {
				// Taken before load so the time spent reading is not counted in the age.
				long now = System.currentTimeMillis();
				fileIo.load(this, filename);
				if (fileIo.isCancelled() || fileIo.isFailed()) {
					if (fileIo.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the
				// age exceeds maxAge, so the playlist is STALE. A timestamp ahead of now gives a
				// negative age, which is also stale.
				long age = now - fileIo.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = fileIo.getPlaylist(this);
				// FRESH is recorded only after the playlist has been built from the store.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; a
				// missing file is NOT_FOUND, not a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Fails before any store is created, so a running load store is not replaced.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the fileIo field, so a later cancel or onDestroy acts on this save's store.
		fileIo = new Playlist.PlaylistFileIo(playlist);
		if (fileIo == null) {
			return;
		}
		try {
			fileIo.save(this, filename);
			// SAVED and the saved broadcast follow only a save that returned without throwing.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which job failed and how. Filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename is always non-empty here, since savePlaylist checked it.
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
}
