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
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Cancel
 * requests are acted on in onStartCommand on the main thread, which is why the state shared with
 * the worker is held in volatile fields.
 */
public class Audio564862_PlaylistManager
extends IntentService
{


	public Audio564862_PlaylistManager()
	{
		// Call superclass constructor with worker thread identifier
		super("Audio564862_PlaylistManager");
	}	// End Audio564862_PlaylistManager constructor


	// Local broadcast manager
	private LocalBroadcastManager broadcaster;

	// Playlist file IO object instance
	private volatile Playlist.PlaylistFileIo fileIo;

	// Playlist expander instance
	private volatile Playlist.PlaylistExpander expander;

	// Current status of playlist actions
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Indicates whether playlist action(s) have been cancelled
	private volatile boolean cancelled;

	// Reference to the current playlist in memory
	private static Playlist currentPlaylist;

	/**
	 * Also the name of the preferences file that holds the status; getKeyPrefix returns this value
	 * plus a dot.
	 */
	public static final String PREFS_NAME =
		"com.torvolix.gas.Audio564862.PlaylistManager";
	/**
	 * Key inside that file; its value is a PlaylistStatus name as written by saveStatus.
	 */
	public static final String PREFS_KEY_PLAYLIST_STATUS = "STATUS";

	// Intent actions handled by this service
	public static final String ACTION_LOAD_PLAYLIST =
		"com.torvolix.gas.Audio564862.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST =
		"com.torvolix.gas.Audio564862.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST =
		"com.torvolix.gas.Audio564862.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand rather than onHandleIntent, so it takes effect while an earlier
	 * request is still running on the worker.
	 */
	public static final String ACTION_CANCEL_PLAYLIST_ACTION =
		"com.torvolix.gas.Audio564862.PlaylistManager.action.CANCEL";

	// Broadcast actions sent by this service
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.torvolix.gas.Audio564862.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		"com.torvolix.gas.Audio564862.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.torvolix.gas.Audio564862.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.torvolix.gas.Audio564862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.torvolix.gas.Audio564862.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Intent extra keys
	private static final String EXTRA_FILENAME =
		"com.torvolix.gas.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE =
		"com.torvolix.gas.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_STATUS =
		"com.torvolix.gas.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.torvolix.gas.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.torvolix.gas.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.torvolix.gas.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.torvolix.gas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.torvolix.gas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANSION =
		"com.torvolix.gas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default maximum playlist age (one day, in milliseconds)
	private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;


	// Loads a playlist from a file
	private Playlist loadPlaylist(final String inputFilename,
		final long maxAge)
	{
		// Stays null for a cancelled, failed, stale or missing file, or a read error;
		// onHandleIntent then sends PLAYLIST_NOT_LOADED.
		Playlist playlist = null;


		// Create previously-saved playlist file input-output object
		fileIo = new Playlist.PlaylistFileIo();

		// The FileNotFoundException handler must stay ahead of the IOException one because it is a
		// subclass; in the other order the code does not compile and NOT_FOUND is never reported.
		if (null != fileIo)
		{
			// A maxAge of zero or less skips the age check. Otherwise the file must be 0 to maxAge
			// ms old: with the one-day default of 24 x 60 x 60 x 1000 = 86,400,000 ms, a file
			// saved 2 hours ago (7,200,000 ms) is FRESH, while one stamped later than now gives a
			// negative age and is STALE.
			try
			{
				// Get current time to check file age
				long now = System.currentTimeMillis();

				// Read playlist file
				fileIo.load(this, inputFilename);

				// Check for flag to stop loading
				if ((fileIo.isCancelled()) || (fileIo.isFailed()))
				{
					// A cancelled load keeps the caller's status, LOADING when called from
					// onHandleIntent; a file that is not a saved playlist is a load error.
					playlist = null;
					if (fileIo.isFailed())
					{
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}	// End if
				}	// End if
				else
				{
					// Calculate the age of the loaded saved playlist
					long playlistAge = (now - fileIo.timestamp);

					// Compare playlist age to maximum age
					if ((maxAge <= 0) || ((playlistAge >= 0) &&
						(playlistAge <= maxAge)))
					{
						// Get the file contents
						playlist = fileIo.getPlaylist(this);

						// Update status
						this.setStatus(PlaylistStatus.FRESH);

						// Runs before onHandleIntent stores the result in currentPlaylist, so
						// currentPlaylist still holds the previous playlist at this point.
						AudioService.onPlaylistLoaded(playlist);
					}	// End if
					else
					{
						// Update status
						this.setStatus(PlaylistStatus.STALE);
					}	// End else
				}	// End else
			}	// End try
			catch (FileNotFoundException e)
			{
				// Update status
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}	// End catch
			catch (IOException e)
			{
				// Print error to trace file
				e.printStackTrace();

				// Update status
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}	// End catch
		}	// End if

		return playlist;
	}	// End loadPlaylist()


	// Reads the playlist status from the preferences
	static PlaylistStatus readStatus(final ContextWrapper wrapper)
	{
		// Set unknown status initially
		PlaylistStatus status = PlaylistStatus.UNKNOWN;


		// Get preferences
		SharedPreferences prefs = wrapper.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);

		// valueOf throws on a string that is not a PlaylistStatus name; saveStatus writes name()
		// values, which map back.
		if ((null != prefs) && (prefs.contains(PREFS_KEY_PLAYLIST_STATUS)))
		{
			// Read status
			status = PlaylistStatus.valueOf(prefs.getString(
				PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}	// End if

		return status;
	}	// End readStatus()


	/**
	 * Creates an intent to request loading the playlist.
	 * @param context the context to create this intent
	 * @param sourceFilename the file to open the playlist from
	 * @return Intent to load the playlist
	 */
	static Intent createLoadIntent(final Context context,
		final String sourceFilename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
			Audio564862_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, sourceFilename);
		// A max age of 0 turns off the age check, so a load started from this intent accepts a
		// saved file of any age; DEFAULT_MAX_AGE applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}	// End createLoadIntent()


	/**
	 * Returns the prefix for keys stored in preferences and passed to
	 * intents.
	 * @return String key prefix corresponding to this task
	 */
	public static String getKeyPrefix()
	{
		// Equals PREFS_NAME plus a dot and starts every ACTION_ and BROADCAST_ name; the
		// EXTRA_ keys lack the Audio564862 segment and do not start with it.
		return "com.torvolix.gas.Audio564862.PlaylistManager.";
	}	// End getKeyPrefix()


	/**
	 * Sets the reference to the current playlist (set externally).
	 * 
	 * @param playlist Original or expanded playlist currently in use
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the playlist outlives any one service instance and is shared by every
		// instance in the process.
		currentPlaylist = playlist;
	}	// End setCurrentPlaylist()


	// Saves a playlist to a file
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null or empty file name skips the write and falls through to ERROR_SAVING and an error
		// broadcast carrying that name.
		if ((null != playlist) && (null != filename) && (!"".equals(filename)))
		{
			// Update status
			this.setStatus(PlaylistStatus.SAVING);

			// Save current playlist into new playlist file input-output object
			fileIo = new Playlist.PlaylistFileIo(playlist);
			if (null == fileIo)
			{
				return;
			}	// End if

			try
			{
				// Save playlist to file
				fileIo.save(this, filename);

				// Update status
				this.setStatus(PlaylistStatus.SAVED);

				// Send notification to client via broadcast that playlist
				// has been saved to the file
				this.broadcastPlaylistSaved(filename);

				// Returning here keeps the success path clear of the error status and broadcast
				// below.
				return;
			}	// End try
			catch (IOException e)
			{
				// Print error to trace file
				e.printStackTrace();
			}	// End catch
		}	// End if

		// Update status
		this.setStatus(PlaylistStatus.ERROR_SAVING);

		// Send notification to client via broadcast that playlist could not
		// be saved
		this.broadcastError(filename, null);
	}	// End savePlaylist()


	/**
	 * Every status change goes to both the field and the preferences, so readStatus callers in
	 * other components see it too.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		// Store status in local field
		this.status = newStatus;

		// Save status value in preferences
		this.saveStatus(PREFS_KEY_PLAYLIST_STATUS, newStatus);

		return;
	}	// End setStatus()


	// Sends notification to client via broadcast that playlist has been saved
	// to the file
	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);

		return;
	}	// End broadcastPlaylistSaved()


	// Saves the playlist status to the preferences
	private void saveStatus(String key, PlaylistStatus status)
	{
		// Get preferences
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);

		if (null != prefs)
		{
			// Get editor
			SharedPreferences.Editor prefsEditor = prefs.edit();

			// commit writes before returning and blocks the calling thread, which is the worker
			// thread for calls made from onHandleIntent.
			if (null != prefsEditor)
			{
				// Write status
				prefsEditor.putString(key, status.name());

				// Submit changes
				prefsEditor.commit();
			}	// End if
		}	// End if
	}	// End saveStatus()


	// Sends notification to the client via broadcast that an error has occurred
	private void broadcastError(final String failedSourceFilename,
		final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field at send time, so callers must set the error status before calling
		// this.
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

		// A null file name or playlist id leaves that extra out of the broadcast.
		if (null != failedSourceFilename)
		{
			intent.putExtra(EXTRA_FILENAME,
				failedSourceFilename);
		}	// End if

		if (null != playlistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}	// End if

		broadcaster.sendBroadcast(intent);

		return;
	}	// End broadcastError()


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	// End getCurrentPlaylist()


	// Indicates whether the playlist is being expanded
	static boolean isExpanding(final ContextWrapper wrapper)
	{
		// Read the status from preferences
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}	// End isExpanding()


	// Indicates whether the playlist is being loaded
	static boolean isLoading(final ContextWrapper wrapper)
	{
		// EXPANDING counts as loading here and as saving in isSaving, so both can be true at once.
		PlaylistStatus status = readStatus(wrapper);

		// Playlist is loading if status is LOADING or EXPANDING
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}	// End isLoading()


	// Indicates whether the playlist is being saved
	static boolean isSaving(final ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);

		// Playlist is saving if status is SAVING or EXPANDING
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}	// End isSaving()


	/**
	 * broadcaster is set here, before onHandleIntent and the broadcast helpers use it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get local broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);

		return;
	}	// End onCreate()


	@Override
	public void onDestroy()
	{
		// While saving, a running write is not cancelled and is left to finish; a running
		// expansion is cancelled in any status.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel file I/O if in progress
			if ((fileIo != null) && (fileIo.isRunning()))
			{
				fileIo.state = Playlist.PlaylistFileIo.CancelMode.CANCELLED;
			}	// End if
		}	// End if

		// Cancel playlist expansion if in progress
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
		{
			expander.cancel();
		}	// End if

		super.onDestroy();

		return;
	}	// End onDestroy()


	/**
	 * Handles the intents sent to this worker thread.
	 * The intents may be requests to either load, expand or save the playlist.
	 * 
	 * @param workIntent The received intent
	 */
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		String action = null;

		// A null intent leaves action null, which matches no branch, so the call does nothing.
		if (null != workIntent)
		{
			action = workIntent.getAction();
		}	// End if


		// Load the playlist
		if (ACTION_LOAD_PLAYLIST.equals(action))
		{
			// Set playlist status
			this.setStatus(PlaylistStatus.LOADING);

			// Get user-specified source file name
			String filename = workIntent.getStringExtra(EXTRA_FILENAME);

			// Get user-specified max age of playlist (in milliseconds)
			long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE,
				DEFAULT_MAX_AGE);

			// Validate user-specified file name
			if ((null == filename) || ("".equals(filename)))
			{
				// Update status
				this.setStatus(PlaylistStatus.ERROR_LOADING);

				// Send notification to client via broadcast that playlist could
				// not be loaded
				this.broadcastError(filename, null);

				return;
			}	// End if

			// Load the playlist from the file
			Playlist playlist = loadPlaylist(filename, maxAge);

			// Check for interruption
			if ((cancelled) || ((fileIo != null) && (fileIo.isCancelled())) ||
				((expander != null) && (expander.isCancelled())))
			{
				// Cancellation wins even over a playlist that did load, and is reported through
				// the error broadcast. cancelled is only ever set to true, so later load and
				// expand requests to this instance see it as well.
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);

				this.broadcastError(filename, null);

				return;
			}	// End if

			if (null != playlist)
			{
				// Send notification to client via broadcast that playlist is loaded
				Intent intent = new Intent();
				intent.setAction(
					BROADCAST_PLAYLIST_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only when loading succeeded; a failed load leaves the
				// earlier playlist in place.
				currentPlaylist = playlist;
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_PLAYLIST_ID,
					playlist.id);
				broadcaster.sendBroadcast(intent);
			}	// End if
			else
			{
				// Send notification to client via broadcast that playlist is not loaded
				Intent intent = new Intent();
				intent.setAction(
					BROADCAST_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Lets the receiver tell STALE, NOT_FOUND and ERROR_LOADING apart.
				intent.putExtra(EXTRA_PLAYLIST_STATUS,
					status.name());
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			}	// End else

			return;
		}	// End if


		// Expand the playlist
		if (ACTION_EXPAND_PLAYLIST.equals(action))
		{
			// Set playlist status
			this.setStatus(PlaylistStatus.EXPANDING);

			// Current playlist to be expanded
			Playlist originalPlaylist = currentPlaylist;

			// Newly-expanded playlist to be returned
			Playlist expandedPlaylist = null;

			// Identifier of playlist to be expanded
			String playlistId = null;

			// Each of the four resource-id extras must name an existing string-array; a missing
			// extra stays 0, and getStringArray throws Resources.NotFoundException for it.
			int filesResId = 0;

			int titlesResId = 0;

			int descriptionsResId = 0;

			int typesResId = 0;

			// Get the original playlist ID
			if (null != originalPlaylist)
			{
				// Get original playlist ID
				playlistId = originalPlaylist.id;

				// Get user-specified resource array to get track files
				filesResId = workIntent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);

				// Get user-specified resource array to get playlist titles
				titlesResId = workIntent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);

				// Get user-specified resource array to get playlist descriptions
				descriptionsResId = workIntent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);

				// Get user-specified resource array to get track types
				typesResId = workIntent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);

				// Get user-specified file name
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);

				// Get user-specified flag to save playlist upon operation completion
				boolean saveOnCompletion = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
				// Only an empty name turns saving off; a null name with the flag set still reaches
				// savePlaylist, which reports ERROR_SAVING.
				if ("".equals(filename))
				{
					saveOnCompletion = false;
				}	// End if


				// Checked once before expansion starts; a cancel that arrives during expansion is
				// caught by the expander check further down.
				if (cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					this.broadcastError(null, originalPlaylist.id);

					expandedPlaylist = null;

					return;
				}	// End if
				else if (originalPlaylist == null)
				{
					expandedPlaylist = null;
				}	// End else if
				else
				{
					Resources resources = this.getResources();
					if (null == resources)
					{
						expandedPlaylist = null;
					}	// End if
					else
					{
						// Expand the playlist with arrays read from resources
						this.expander = new Playlist.PlaylistExpander(
							originalPlaylist.id, originalPlaylist.name);
						if (this.expander != null)
						{
							// Get the track files from the specified
							// string resource array
							String[] files = resources.getStringArray(
								filesResId);

							// Get the playlist track titles from the specified
							// string resource array
							String[] titles = resources.getStringArray(
								titlesResId);

							// Get the playlist track descriptions from the
							// specified string resource array
							String[] descriptions = resources.getStringArray(
								descriptionsResId);

							// Get the track types from the specified string
							// resource array
							String[] trackTypes = resources.getStringArray(
								typesResId);

							expander.author = originalPlaylist.author;
							expander.genre = originalPlaylist.genre;
							expander.description = originalPlaylist.description;
							expander.imageUrl = originalPlaylist.imageUrl;

							// Expand the playlist with the track arrays
							expandedPlaylist = this.expander.expand(files, titles,
								descriptions, trackTypes).build();
						}	// End if
					}	// End else
				}	// End else

				// Check for interruption
				if ((this.expander != null) && (this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					this.broadcastError(null, playlistId);

					return;
				}	// End if

				if (null != expandedPlaylist)
				{
					this.setStatus(PlaylistStatus.EXPANDED);

					// Receives the original playlist, and runs while currentPlaylist still holds
					// it.
					AudioService.onPlaylistExpanded(originalPlaylist);

					// Send notification to client via broadcast
					// that playlist has been expanded
					Intent intent = new Intent();
					intent.setAction(
						BROADCAST_PLAYLIST_EXPANDED);
					intent.addCategory(
						Intent.CATEGORY_DEFAULT);

					currentPlaylist = expandedPlaylist;
					intent.putExtra(EXTRA_PLAYLIST_ID,
						expandedPlaylist.id);

					broadcaster.sendBroadcast(intent);

					// Saving runs after the expanded broadcast, so the final status becomes SAVED
					// or ERROR_SAVING rather than EXPANDED, and a second broadcast follows.
					if (saveOnCompletion)
					{
						// Save the expanded playlist to the file
						this.savePlaylist(expandedPlaylist, filename);
					}	// End if

					return;
				}	// End if
				else
				{
					// Update the status field
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Send notification to client via broadcast
					// that playlist cannot be expanded
					this.broadcastError(null, playlistId);

					return;
				}	// End else
			}	// End if
			else
			{
				// Update the status field
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);

				// Send notification to client via broadcast
				// that playlist cannot be expanded
				this.broadcastError(null, null);

				return;
			}	// End else
		}	// End if


		// Save the playlist
		if (ACTION_SAVE_PLAYLIST.equals(action))
		{
			// Set playlist status
			this.setStatus(PlaylistStatus.SAVING);

			// Save the current playlist to the file
			this.savePlaylist(
				currentPlaylist,
				workIntent.getStringExtra(EXTRA_FILENAME));

			return;
		}	// End if


		// Cancel the playlist action
		if (ACTION_CANCEL_PLAYLIST_ACTION.equals(action))
		{
			// Nothing left to do: the cancel flags were set in onStartCommand when this intent
			// arrived.
			return;
		}	// End if
	}	// End onHandleIntent()


	@Override
	public int onStartCommand(final Intent workIntent, int flags, int startId)
	{
		String action = null;
		if (null != workIntent)
		{
			action = workIntent.getAction();

			// Cancel action
			if (ACTION_CANCEL_PLAYLIST_ACTION.equals(action))
			{
				// Set cancellation flag
				cancelled = true;


				// Indicate that file I/O should be stopped
				if (fileIo != null)
				{
					fileIo.state = Playlist.PlaylistFileIo.CancelMode.CANCELLED;
				}	// End if


				// Cancel playlist expansion if in progress
				if (expander != null)
				{
					expander.cancel();
				}	// End if


				// Stop service
				super.stopSelf();
			}	// End if
		}	// End if

		// The cancel intent is still passed to super and queued, and onHandleIntent ignores it;
		// stopSelf() with no start id has already asked the service to stop regardless of intents
		// still queued.
		return super.onStartCommand(workIntent, flags, startId);
	}	// End onStartCommand()


}	// End class Audio564862_PlaylistManager
