/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * reports each outcome as a local broadcast and writes a status name to SharedPreferences so that
 * other components can poll it. A load reads a file through Playlist.PlaylistFileIo, rejects it if
 * it is too old, and stores the result in the static currentPlaylist. An expand builds a new
 * playlist from four string-array resources using currentPlaylist's settings, and can then save
 * it; a save writes currentPlaylist. A cancel command is handled on the main thread by setting
 * flags that the worker checks after each job.
 */
package com.torvolix.gas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio564924_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * setCurrentPlaylist/getCurrentPlaylist. It is replaced only by a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread, while onStartCommand and
	 * onDestroy read them on the main thread to cancel the running job.
	 */
	private volatile Playlist.PlaylistFileIo playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds the value last written to preferences. Its name is copied into error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel command and never cleared within this instance.
	 */
	private volatile boolean cancelled;
	
	
    public Audio564924_PlaylistManager() {
        super("Audio564924_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * maxAgeMillis > 0. The file is therefore accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio564924_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

	@Override
    public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// A store job is cancelled here only when status isn't SAVING, so a save in progress is
		// left to run.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isRunning() || playlistStore.isPending()) {
				playlistStore.state = Playlist.PlaylistFileIo.CancelMode.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to one day, 86,400,000 ms.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null /*playlistId*/);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis); 
			
			// Checked after the load because a cancel can arrive while it runs. Cancellation wins
			// even over a loaded playlist, which is then discarded and never becomes current. An
			// expander left from an earlier expand in this instance also counts here.
			if (cancelled || 
					(playlistStore != null && playlistStore.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null /*playlistId*/);
				return;
			}
			
			// The status extra carries what loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING.
			if (playlist == null) {
				Intent loadBroadcast = new Intent();
				loadBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				loadBroadcast.putExtra(EXTRA_STATUS, status.name());
				loadBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(loadBroadcast);
			} else {
				postLoad(playlist, filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Taken as a local copy so that a concurrent setCurrentPlaylist cannot change the
			// input partway through.
			Playlist input = currentPlaylist;
			String playlistId = null;

			if (input == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlistId = input.id; 
			
			// A missing extra gives id 0, which getStringArray rejects with
			// Resources.NotFoundException.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			
			Playlist output = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, input.id);
				return;
			} else if (input != null) {
				Resources resources = getResources();
				
				if (resources != null) {
					this.expander = new Playlist.PlaylistExpander(input.id, input.name);
					
					if (expander == null) {
						output = null;
					} else {
						files = resources.getStringArray(filesId);
						titles = resources.getStringArray(titlesId);
						descriptions = resources.getStringArray(descriptionsId);
						trackTypes = resources.getStringArray(trackTypesId);
						
						// Copies the location settings so the expanded playlist keeps the source's
						// root path, URL, folder and group.
						expander.rootPath = input.rootPath;
						expander.sourceUrl = input.sourceUrl;
						expander.mediaFolder = input.mediaFolder;
						expander.fileGroup = input.fileGroup;
						
						output = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel during expansion discards any output already built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (output == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			postExpand(output, input);
			
			// The save runs after the expanded broadcast, so the status it writes replaces
			// EXPANDED.
			if (saveAfterExpanding) {
				savePlaylist(output, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever is current at this moment. A null playlist yields ERROR_SAVING.
			savePlaylist(currentPlaylist , filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistFileIo.CancelMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		 
		// A fresh store per load lets onStartCommand and onDestroy cancel exactly this job.
		playlistStore = new Playlist.PlaylistFileIo();

		if (playlistStore == null) {
			return playlist;
		}
		
		try {
			// The time is taken before loading, so slow I/O does not add to the measured age.
			final long now = System.currentTimeMillis();
			
			playlistStore.load(this, filename);
			
			// A cancelled load returns null without changing status, which stays LOADING. A failed
			// load sets ERROR_LOADING.
			if (playlistStore.isCancelled() || playlistStore.isFailed()) {
				if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			long age = now - playlistStore.timestamp;
			
			// Example: with a max age of 86,400,000 and a file stamped 90,000,000 ms ago, age
			// exceeds the limit and the load is STALE. A timestamp in the future gives a negative
			// age and is also STALE.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = playlistStore.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			// Runs before postLoad sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void postLoad(Playlist loaded, String filename) {
		if (loaded == null) {
			return;
		} else {
			Intent loadBroadcast = new Intent();
			loadBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
			currentPlaylist = loaded; 
			loadBroadcast.putExtra(EXTRA_FILENAME, filename);
			loadBroadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
			
			broadcastManager.sendBroadcast(loadBroadcast);
		}
	}
	
	private void postExpand(Playlist expanded, Playlist source) {
		setStatus(PlaylistStatus.EXPANDED);
		// Receives the source playlist, not the expanded one, and runs before the null check.
		AudioService.onPlaylistExpanded(source);
		
		if (expanded == null) {
			return;
		} else {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expanded; 
			intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /*playlistId*/);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
	
		// Replacing the shared store means a cancel command reaches this save. onDestroy skips it
		// because status is SAVING.
		playlistStore = new Playlist.PlaylistFileIo(playlist);
		
		if (playlistStore == null) {
			return;
		}
		
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /*playlistId*/);
		}
	}
	
	/**
	 * Keeps the field and the preference in step, so readStatus works from any component without a
	 * reference to the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) { 
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it.
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The filename and id are added only when non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist toSet) {
		currentPlaylist = toSet;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
			// Returns UNKNOWN when the key is absent. A stored name that matches no constant makes
			// valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		} 
		
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as saving here too.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * getPrefix returns a literal, so calling it during static initialisation is valid regardless
	 * of declaration order, giving for example
	 * "com.torvolix.gas.Audio564924.PlaylistManager.action.LOAD".
	 */
	public static final String ACTION_LOAD = 
			getPrefix() + "action.LOAD";
    
	public static final String ACTION_EXPAND = 
			getPrefix() + "action.EXPAND";

	public static final String ACTION_SAVE =
			getPrefix() + "action.SAVE";
	
	public static final String ACTION_CANCEL =
			getPrefix() + "action.CANCEL";
	
	/**
	 * Extras use their own fixed literal prefix, not getPrefix.
	 */
	public static final String EXTRA_FILENAME = 
			"com.torvolix.gas.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.torvolix.gas.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = 
			"com.torvolix.gas.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = 
			"com.torvolix.gas.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.torvolix.gas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.torvolix.gas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.torvolix.gas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID =
			"com.torvolix.gas.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS =
			"com.torvolix.gas.PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			getPrefix() + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR =
			getPrefix() + "broadcast.ERROR";
	
	/**
	 * 24·60·60·1000 = 86,400,000, which fits in int arithmetic before widening to long.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000;
	
	private static final String STATUS = 
			"STATUS";
	
	/**
	 * Names the preferences file shared by writeStatus and readStatus.
	 */
	private static final String PREFS_NAME =
			"com.torvolix.gas.Audio564924.PlaylistManager";
	
	public static String getPrefix() {
		return "com.torvolix.gas.Audio564924.PlaylistManager.";
	}
}
