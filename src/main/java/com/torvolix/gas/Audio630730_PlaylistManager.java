/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time, and reports each result through local broadcasts. LOAD reads a file through
 * PlaylistFileIo, rejects it if it is older than a maximum age, and stores the result in the
 * static currentPlaylist. EXPAND builds a new playlist from four string-array resources using
 * PlaylistExpander, replaces currentPlaylist with it and can then save it. SAVE writes
 * currentPlaylist to a file. Each status change is committed to SharedPreferences, so static
 * helpers can query progress without a service instance. CANCEL is acted on from the main thread
 * in onStartCommand by flagging the active fileIo and expander objects.
 */
package com.torvolix.gas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.torvolix.gas.Playlist.PlaylistExpander;
import com.torvolix.gas.Playlist.PlaylistFileIo;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio630730_PlaylistManager extends IntentService {

	/**
	 * Action strings share the getPrefix() prefix; onHandleIntent and onStartCommand match
	 * incoming actions against them with equals.
	 */
	private static final String
		PLAYLIST_MANAGER_ACTION_EXPAND =
			Audio630730_PlaylistManager.getPrefix() + "action.EXPAND";

	private static final String
		PLAYLIST_MANAGER_ACTION_LOAD =
			Audio630730_PlaylistManager.getPrefix() + "action.LOAD";

	private static final String
		PLAYLIST_MANAGER_ACTION_SAVE =
			Audio630730_PlaylistManager.getPrefix() + "action.SAVE";

	private static final String
		PLAYLIST_MANAGER_ACTION_CANCEL =
			Audio630730_PlaylistManager.getPrefix() + "action.CANCEL";

	/**
	 * Extra keys are literal strings, so senders and receivers must use exactly these keys.
	 */
	private static final String
		PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
			"com.torvolix.gas.PlaylistManager.extra.FILES_RES_ID";

	private static final String
		PLAYLIST_MANAGER_EXTRA_FILENAME =
			"com.torvolix.gas.PlaylistManager.extra.FILENAME";

	private static final String
		PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
			"com.torvolix.gas.PlaylistManager.extra.PLAYLIST_ID";

	private static final String
		PLAYLIST_MANAGER_EXTRA_STATUS =
			"com.torvolix.gas.PlaylistManager.extra.STATUS";

	private static final String
		PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
			"com.torvolix.gas.PlaylistManager.extra.TITLES_RES_ID";

	private static final String
		PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
			"com.torvolix.gas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String
		PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
			"com.torvolix.gas.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String
		PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
			"com.torvolix.gas.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String
		PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
			"com.torvolix.gas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
	 * the same process get them.
	 */
	private static final String
		PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
			Audio630730_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String
		PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
			Audio630730_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String
		PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
			Audio630730_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String
		PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
			Audio630730_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String
		PLAYLIST_MANAGER_BROADCAST_ERROR =
			Audio630730_PlaylistManager.getPrefix() + "broadcast.ERROR";

	/**
	 * SharedPreferences file holding the "STATUS" key; setStatus writes it and readStatus reads it
	 * under the same name.
	 */
	private static final String
		PREFERENCES_NAME =
			"com.torvolix.gas.Audio630730.PlaylistManager";

	/**
	 * Default resource id used when an EXPAND intent lacks one of the resource-id extras.
	 */
	private static final int
		NO_RESOURCE = 0;

	/**
	 * ONE_DAY is 1000*60*60*24 = 86,400,000 ms and is the max-age default when a LOAD intent has
	 * no max-age extra; 0 turns the age check off because loadPlaylist only tests age when
	 * maxAgeMillis > 0.
	 */
	private static final long
		ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24,
		UNLIMITED_MAX_AGE_MILLISECS = 0;

	/**
	 * Static, so it outlives each service instance; LOAD writes it, EXPAND reads and replaces it,
	 * and SAVE reads it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Builds an explicit LOAD intent for startService with max age 0, so a saved file of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio630730_PlaylistManager.PLAYLIST_MANAGER_ACTION_LOAD, null, context,
				Audio630730_PlaylistManager.class);
		intent.putExtra(
				Audio630730_PlaylistManager
					.PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(
				Audio630730_PlaylistManager
					.PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
				Audio630730_PlaylistManager.UNLIMITED_MAX_AGE_MILLISECS);
		return intent;
	}

	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistFileIo fileIo;
	private volatile PlaylistExpander expander;
	/**
	 * Set in onCreate; every broadcast method depends on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by CANCEL and never cleared, so LOAD or EXPAND requests handled later by this
	 * instance also report as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio630730_PlaylistManager() {
		super("Audio630730_PlaylistManager");
	}

	/**
	 * @param filename filename of playlist file to load
	 * @param maxAgeMillis maximum age of the saved playlist, 0 for no limit
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Assigned before load starts so a cancel arriving from onStartCommand or onDestroy can
		// reach this fileIo.
		this.fileIo = new PlaylistFileIo();

		PlaylistFileIo fileIo = this.fileIo;

		Playlist playlist = null;

		if (fileIo != null) {
			try {
				// The time is taken before the read, so the age is measured from the start of
				// loading.
				long currentTimeMillis = System.currentTimeMillis();

				this.fileIo.load(this, filename);

				// stop if loading was cancelled or failed; a failed read is a load error
				if (fileIo.isCancelled() || fileIo.isFailed()) {
					if (fileIo.isFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: now 1,000,000 and timestamp 900,000 give a difference of 100,000, which
				// passes a one-day limit; a timestamp later than now makes the difference
				// negative, which also counts as stale.
				long timeDiffMillis =
					currentTimeMillis - this.fileIo.timestamp;
				if (maxAgeMillis > 0
					&& (timeDiffMillis < 0 || timeDiffMillis > maxAgeMillis)) {
					// couldn't load, too old
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// loaded ok
				playlist = fileIo.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);

				// AudioService is told before currentPlaylist is set; onHandleIntent assigns
				// currentPlaylist afterwards.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// couldn't load, not found
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// couldn't load, error
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise converts the stored enum name back
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				Audio630730_PlaylistManager.PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			returnValue = PlaylistStatus.valueOf(
					sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}

	public static String getPrefix() {
		return "com.torvolix.gas.Audio630730.PlaylistManager.";
	}

	/**
	 * Lets other components supply the playlist that EXPAND and SAVE act on without a prior LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio630730_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier fileIo so a cancel during the save is directed to this one.
			this.fileIo = new PlaylistFileIo(playlist);
			if (this.fileIo != null) {
				try {
					this.fileIo.save(this, filename);
					// Only reached if save returns without an IOException; cancellation is not
					// checked here.
					this.setStatus(PlaylistStatus.SAVED);

					this.broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is written before the preferences because broadcastError reads this.status, so
	 * callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		this.saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				Audio630730_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
				filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(
			String key,
			PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(
				Audio630730_PlaylistManager.PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the new value is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, and carries the filename and playlist id only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				Audio630730_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_STATUS,
				this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
					playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio630730_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (Audio630730_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status =
				Audio630730_PlaylistManager.readStatus(contextWrapper);
		return
				status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status =
				Audio630730_PlaylistManager.readStatus(contextWrapper);
		return
				status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is flagged as cancelled, but a save is left to finish.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.fileIo != null) {
				if (this.fileIo.isPending()
						|| this.fileIo.isRunning()) {
					this.fileIo.state =
						PlaylistFileIo.CancelMode.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending()
					|| this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its single worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio630730_PlaylistManager.PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMillis = intent.getLongExtra(
						Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
						Audio630730_PlaylistManager.ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					// bad file name
					this.setStatus(PlaylistStatus.ERROR_LOADING);

					this.broadcastError(filename, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(
						filename,
						maxAgeMillis);
				// The expander check can match an expander left from an earlier EXPAND handled by
				// this same instance.
				if (this.cancelled || (
						(this.fileIo != null &&
						this.fileIo.isCancelled()))
						|| (this.expander != null &&
						this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);

					this.broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							Audio630730_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					Audio630730_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(
							Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
							filename);
					broadcastIntent.putExtra(
							Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
							playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);

					return;
				}

				// Status here is STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						Audio630730_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra tells receivers which of the three failure states occurred.
				broadcastIntent.putExtra(
						Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_STATUS,
						this.status.name());
				broadcastIntent.putExtra(
						Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME,
						filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if (Audio630730_PlaylistManager.PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist;
				// otherwise the outer else reports ERROR_EXPANDING.
				Playlist playlist =
					Audio630730_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra(
							Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILES_RES_ID,
							Audio630730_PlaylistManager.NO_RESOURCE);
					int titlesResId = intent.getIntExtra(
							Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID,
							Audio630730_PlaylistManager.NO_RESOURCE);
					int descriptionsResId = intent.getIntExtra(
							Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID,
							Audio630730_PlaylistManager.NO_RESOURCE);
					int trackTypesResId = intent.getIntExtra(
							Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
							Audio630730_PlaylistManager.NO_RESOURCE);
					String filename = intent.getStringExtra(
							Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist still runs and reports ERROR_SAVING.
					boolean saveAfterExpanding =
						(!"".equals(filename)
						&& intent.getBooleanExtra(
							Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
							false));
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion starts is reported without building
					// anything.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						this.broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					else {
						if (playlist != null) {
							Resources res = this.getResources();
							if (res != null) {
	
								// A new expander is created for each request and stored in the
								// field so onStartCommand and onDestroy can cancel it.
								this.expander = new PlaylistExpander(
										playlist.id,
										playlist.name);
	
								if (this.expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
	
									PlaylistExpander expander = this.expander;
									// Playback settings are copied from the source playlist so the
									// expanded playlist keeps them.
									expander.shuffleMode = playlist.shuffleMode;
									expander.loop = playlist.loop;
									expander.repeatMode = playlist.repeatMode;
									expander.autoTitle = playlist.autoTitle;
									expandedPlaylist =
										expander
											.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}					
					// Cancellation is tested before the null check so that a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (this.expander != null
							&& this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						this.broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist == null) {
						// could not expand
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					this.setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the source playlist, before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(playlist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								Audio630730_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio630730_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
								Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					// bad playlist
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (Audio630730_PlaylistManager.PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(
						Audio630730_PlaylistManager.PLAYLIST_MANAGER_EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment, which may have come from a
				// LOAD, an EXPAND or setCurrentPlaylist.
				this.savePlaylist(
						Audio630730_PlaylistManager.currentPlaylist,
						filename);
			}
			else if (Audio630730_PlaylistManager.PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio630730_PlaylistManager.PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				// "fileIo" may be for either loading or saving, so
				// direct the cancel flag to it
				if (this.fileIo != null) {
					// loadPlaylist and onHandleIntent check fileIo.isCancelled() after the read,
					// so this flag routes the operation into the cancelled path.
					this.fileIo.state =
						PlaylistFileIo.CancelMode.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf ends the service, which leads to onDestroy; the CANCEL intent itself is
				// still queued by super and ignored in onHandleIntent.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
