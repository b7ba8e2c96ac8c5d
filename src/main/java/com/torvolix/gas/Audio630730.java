/*
 * Shows an audio playlist in a RecyclerView above a player bar, and controls playback by binding
 * to AudioService and sending it intents. AudioService and AudioCacheService are bound in onStart
 * and unbound in onStop; the three local broadcast receivers are registered and unregistered in
 * the same pair. The playlist is either built at once from resource arrays or loaded and expanded
 * by Audio630730_PlaylistManager. The manager's broadcasts swap in the new playlist and hand it to
 * the service. Shuffle and repeat modes are saved in shared preferences and copied into both the
 * local and the service playlist. Context menu groups open track info dialogs, start cache
 * downloads and set ringtones after the write-settings and storage permission steps.
 */
package com.torvolix.gas;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio630730 extends AndromoActivity
		implements PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ItemLongClickListener,
			View.OnClickListener {
	private static boolean firstLaunch = true;

	/**
	 * Static, so every instance of this activity shares one helper; here only isParentReachable
	 * uses it.
	 */
	private static AndromoActivity.NavHelper activityHelper
			= new AndromoActivity.NavHelper();

	/**
	 * Dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog once and
	 * onPrepareDialog fills it on every show. The progress dialog's prepare step is what starts
	 * the track info fetch.
	 */
	private static final int DIALOG_MUSIC_INFO = 2;
	private static final int DIALOG_MUSIC_INFO_PROGRESS = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means the station has not been looked up yet. onCreate fills it from StationNames, and
	 * the share actions use it for fallback text when no track label can be built.
	 */
	int stationIndex = -1;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * pendingRequestCode and pendingItemIndex carry the menu group and row across the permission
	 * and settings round trips. -1 in either means nothing is pending, and onActivityResult only
	 * goes on when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private int toolbarColor;
	/**
	 * Starting colour used until applyThemeColors replaces it. The shuffle and repeat indicators
	 * use secondaryColor, which applyThemeColors derives from this accent.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBinding turns true as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These flags decide which context menu entries addTrackContextMenu adds and whether
	 * onContextItemSelected acts on them. showShareOption decides whether the share toolbar item
	 * is kept.
	 */
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean showShareOption = true;

	/**
	 * True when the playlist comes through the playlist manager rather than straight from
	 * resources. It decides whether onStop saves, whether onRestart reloads or re-expands, and it
	 * is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * A request to start track 0 once both the service and the playlist are ready.
	 * onServiceConnected or refreshAdapter consumes it, whichever runs with both present, and it
	 * is cleared even when playback is not allowed.
	 */
	private boolean autoPlayPending;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu shows the spinner once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh menu item. onCreateOptionsMenu removes the item when this is false.
	 */
	private boolean needRefresh;
	/**
	 * Mirrors the last text passed to setTrackTitleText, even when no title view exists. It is
	 * saved so the title survives recreation, and several branches compare it with the no_track
	 * string.
	 */
	private String statusText;
	private final Handler handler = new Handler();
	private boolean blinkToggle = false;
	/**
	 * The track index from the launching intent's AutoPlayTrack extra. It is read only on a fresh
	 * start, and -1 means no request.
	 */
	private int autoPlayTrackIndex = -1;

	private int displayRotation = -1;

	/**
	 * cacheOperation is only cleared, when the cache service disconnects. cacheSyncTask is started
	 * when the cache service connects and cancelled in onStop.
	 */
	private CacheOperation cacheOperation;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Null until onCreateOptionsMenu runs, and also when the refresh item was removed. The spinner
	 * helpers then only update progressPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The view inside the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the text the info dialog shows. They are saved in the instance
	 * state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as GettingTrackInfo so a fetch that was
	 * running can be started again after recreation.
	 */
	AudioItem pendingInfoItem;
	TrackInfoLoader infoTask;
	/**
	 * isDifferentFromLastHtml compares item URIs with this value. A live item whose URI equals it
	 * skips the fetch and shows empty data. It is cleared when a fetch returns real data.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Binding callback for AudioService. It takes the service from the binder, updates the
	 * controls, and brings the activity and service playlists into line. Then it runs any pending
	 * autoplay request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
            // audioService may still be null after this line, and each later use here checks for
            // that.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).service.get();
            serviceBound = true;
            updatePlayerUi();
			if ( audioService != null ) {
				if ( isCurrentPlaylistPlaying() ) {
					if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
						// A session of this playlist that is already paused gets its blinking time
						// label back after rebinding.
						if ( blinkTimer != null )
							blinkTimer.start();
					}
				}
			}
			// With no service playlist, or an empty one, the service gets ours with autoplay off.
			// When the service already holds a playlist with the same content, the activity adopts
			// the service's object. Both then share one current index and state, and the adapter
			// is pointed at it.
			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if ( playlist.isSamePlaylist(servicePlaylist) ) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track index from the launching intent wins over a plain autoplay request. Both
				// are cleared so playback starts only once. As in refreshAdapter, a paused session
				// of this playlist or any playing one is not restarted.
				boolean autoPlayAllowed = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				if ( autoPlayTrackIndex >= 0 ) {
					if ( autoPlayAllowed ) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending ) {
					if ( autoPlayAllowed ) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Refreshed after the playlist swap, since getShuffleMode and getRepeatMode fall back
			// to the playlist and then the service when no preferences exist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only the flag is cleared. audioService keeps its last reference until onDestroy.
        	serviceBound = false;
        }
    };

	/**
	 * Binding callback for AudioCacheService. It names the cache file, merges this activity's
	 * cache file, and then starts a CacheSyncTask. owner is set before execute because
	 * doInBackground reads everything through it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder serviceBinder) {
			audioCacheService =
					(AudioCacheService) ((ServiceBinder) serviceBinder).service.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio630730_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio630730.this;
			// The task starts only after setCurrentFile and mergeCacheFile have returned, so every
			// cache lookup it makes comes after both calls.
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheOperation = null;
		}
	};

	// Toggles the current time label to make it blink while paused
	private BlinkTask blinkTimer = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			if ( currentTimeView != null ) {
				// blinkToggle true makes the label visible and false hides it. It flips on every
				// run, so two runs make one full blink.
				if ( blinkToggle ) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkToggle = !blinkToggle;
			}
		}
	});

	/**
	 * Reads the service position into the seek bar and time label. It reposts itself every 1000 ms
	 * only while the service is playing, so the loop ends by itself on pause or stop.
	 * updatePlayerUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				// onStop sets seekBar to null. Returning here skips the repost and ends the loop.
				if ( seekBar == null ) return;

				int seekPosition = audioService.getPosition();
				// -1 means the service has no position, and the label then shows 0:00. For
				// example, a position of 75000 is passed to TimeFormatter.format and also used as
				// the bar's progress.
				if ( seekPosition != -1 ) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				if ( audioService.isPlaying() ) // Re-publish
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Runs in the background to bring the cache records of the playlist items into line with the
	 * files on disk and the service's playback state. It returns whether any record changed, and
	 * onPostExecute then redraws the list. owner must be set before execute.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio630730 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			// Any record change sets this. The Boolean result is what makes onPostExecute refresh
			// the adapter.
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Network state is read once per run, so every item in this pass is judged against
				// the same Wi-Fi and mobile flags.
				boolean wifi = NetworkUtils.isWifiConnected();
				boolean mobilenet = NetworkUtils.isMobileConnected();
				String uri;
				AudioItem currentItem;
				boolean samePlaylist;

				// With a bound service, the pass also fixes up the playing, streaming, paused and
				// stopped statuses. Without one, only the file checks in the second loop run.
				if (owner.audioService != null) {
					// samePlaylist means the service holds a playlist with the same content. Only
					// then is the service's current item compared.
					samePlaylist = owner.playlist.isSamePlaylist(
							owner.audioService.getPlaylist());
					if (samePlaylist) {
						currentItem = owner.audioService.getCurrentItem();
					} else {
						// AudioItem.empty() stands in when the service holds another playlist, so
						// matches never gets a null argument.
						currentItem = AudioItem.empty();
					}

					for (int i = 0, count = owner.playlist.size();
							i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (owner.audioCacheService.isItemDownloaded(
									uri)) {
								CacheItem cache =
										owner.audioCacheService.getCacheItem(
												uri);
								if (cache.flagged) {
									// fileConfirmed is true only on Wi-Fi, when the record names a
									// file and that file exists. In every other case the keep flag
									// is cleared.
									boolean fileConfirmed;
									fileConfirmed = false;
									if (wifi && owner.audioCacheService != null
											&& cache.filename != null
											&& cache.filename.length() > 0) {
										File file = new File(
												owner.audioCacheService.
														getItemPath(
																cache.filename));
										if (file.exists()) {
											fileConfirmed = true;
										}
									}
									if (!fileConfirmed) {
										owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cache.state ==
										CacheItem.Status.DOWNLOADED) {
									boolean fileConfirmed;
									fileConfirmed = false;
									if (wifi && owner.audioCacheService != null
											&& cache.filename != null
											&& cache.filename.length() > 0) {
										File file = new File(
												owner.audioCacheService.
														getItemPath(
																cache.filename));
										if (file.exists()) {
											fileConfirmed = true;
										}
									}
									if (!fileConfirmed) {
										owner.audioCacheService.setItemStatus(uri,
												CacheItem.Status.NONE);
									} else {
										owner.audioCacheService.setItemFlag(
												uri, true);
									}
									changed = true;
								}
								// status comes from the record fetched before the updates above.
								CacheItem.Status status = cache.state;
								// On mobile data, a QUEUED item that can be downloaded and is not
								// live has its download started. A PLAYING or STREAMING record for
								// an item that is not the service's current one is reset to
								// STOPPED.
								if (mobilenet && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() &&
											!item.source.isLive()) {
										owner.audioCacheService.downloadFile(item.uri);
									}
								} else if (((status == CacheItem.Status.PLAYING) ||
										(status == CacheItem.Status.STREAMING)) &&
										(!samePlaylist || !isCurrentItem)) {
									// The item is marked as playing but no longer is
									owner.audioCacheService.setItemStatus(
											uri,
											CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// This runs whether or not the item is downloaded. The service's
							// current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused. A stopped service leaves its record unchanged.
							if (samePlaylist) {
								if (isCurrentItem) {
									if (owner.audioService.isPlaying()) {
										owner.audioCacheService.setItemStatus(uri,
												owner.audioService.isStreaming() ?
														CacheItem.Status.STREAMING :
														CacheItem.Status.PLAYING);
										changed = true;
									} else if (owner.audioService.isPaused()) {
										owner.audioCacheService.setItemStatus(
												uri,
												CacheItem.Status.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Same flag and file checks as above, but with no playback status updates,
					// since there is no service state to compare with.
					for (int i = 0, count = owner.playlist.size();
							i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (owner.audioCacheService.isItemDownloaded(
									uri)) {
								CacheItem cache =
										owner.audioCacheService.getCacheItem(
												uri);
								if (cache.flagged) {
									boolean fileConfirmed;
									fileConfirmed = false;
									if (wifi && owner.audioCacheService != null
											&& cache.filename != null
											&& cache.filename.length() > 0) {
										File file = new File(
												owner.audioCacheService.
														getItemPath(
																cache.filename));
										if (file.exists()) {
											fileConfirmed = true;
										}
									}
									if (!fileConfirmed) {
										owner.audioCacheService.setItemFlag(
												uri, false);
										changed = true;
									}
								} else if (cache.state ==
										CacheItem.Status.DOWNLOADED) {
									boolean fileConfirmed;
									fileConfirmed = false;
									if (wifi && owner.audioCacheService != null
											&& cache.filename != null
											&& cache.filename.length() > 0) {
										File file = new File(
												owner.audioCacheService.
														getItemPath(
																cache.filename));
										if (file.exists()) {
											fileConfirmed = true;
										}
									}
									if (!fileConfirmed) {
										owner.audioCacheService.setItemStatus(uri,
												CacheItem.Status.NONE);
									} else {
										owner.audioCacheService.setItemFlag(
												uri, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			// changed is boxed into a Boolean, and onPostExecute casts it back.
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// No redraw after a cancel, when nothing changed, or when the list view is gone.
			if (!isCancelled() && changed
					&& owner.recyclerView != null) {
				RecyclerView.Adapter adapter =
						owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Turns service broadcasts into updates of the player bar. Every state change also redraws the
	 * list, so rows can show the new playing state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist. That also covers the
			// cases where audioService or playlist is null.
			if ( !isCurrentPlaylistPlaying() ) return;
			if ("com.torvolix.gas.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.torvolix.gas.extra.STATE");
				intent.getIntExtra(
						"com.torvolix.gas.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of a PlaybackState constant, because
				// Enum.valueOf throws on a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if ( audioService != null ) {
							setTrackTitleText(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if ( seekBar != null )
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before being
						// reset.
						if ( seekBar == null )
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if ( seekBar != null )
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();

						String notPlaying = getString(R.string.no_track);
						// The title is blanked only when it shows something other than no_track. A
						// title already reading no_track is left as it is.
						if ( statusText != null && !(statusText.equals(notPlaying)) ) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if ( blinkTimer != null )
							blinkTimer.start();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.torvolix.gas.broadcast.POSITION_CHANGED".equals(action)){
				if ( seekBar != null ) {
					int seekPos = intent.getIntExtra(
							"com.torvolix.gas.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ( "com.torvolix.gas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String nowPlayingText = intent.getStringExtra(
						"com.torvolix.gas.extra.NOW_PLAYING_TEXT");
				// An empty text is replaced by no_track. A non-empty text that arrives while the
				// service is stopped is blanked, unless the title already reads no_track.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					String notPlaying = getString(R.string.no_track);
					if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ){
						if ( statusText != null && !(statusText.equals(notPlaying)) ) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitleText(nowPlayingText);
			} else if ( "com.torvolix.gas.broadcast.TRACK_CHANGED".equals(action) ) {

			} else if ( "com.torvolix.gas.broadcast.ERROR".equals(action) ) {
				String message = intent.getStringExtra(
						"com.torvolix.gas.extra.ERROR_MESSAGE");
				if ( message != null ) {
					setTrackTitleText(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.torvolix.gas.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			}
			else if ( "com.torvolix.gas.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one, a
	 * failed load starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvolix.gas.Audio630730.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated against the old playlist, before the swap. It is false with no service
				// and true when the service has no playlist. With a service playlist, it is true
				// only when that playlist has the same content as the old local one, so a service
				// playing another playlist is left alone.
				boolean updateBackend =
						!(audioService == null
								|| audioService.getPlaylist() != null
								&& !audioService.getPlaylist().
										isSamePlaylist(playlist));

				// The modes are read before the swap and applied to the loaded playlist, so it
				// keeps the user's current choices.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// getCurrentPlaylist may return null, and nothing then changes.
				Playlist loadedPlaylist = Audio630730_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist, now carrying the current modes, is written back through
					// the manager.
					savePlaylist();

					if ( updateBackend ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ( "com.torvolix.gas.Audio630730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// When loading fails, the playlist is built again from the resource arrays.
				expandPlaylist();
			}
			else if ( "com.torvolix.gas.Audio630730.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean updateBackend =
						!(audioService == null
								|| audioService.getPlaylist() != null
								&& !audioService.getPlaylist().
								isSamePlaylist(playlist));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio630730_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if ( updateBackend ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when getCurrentPlaylist returned null.
				hideRefreshSpinner();

			}
			else if ( "com.torvolix.gas.Audio630730.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String statusString
						= intent.getStringExtra(
						"com.torvolix.gas.PlaylistManager.extra.STATUS");
				if ( statusString != null ) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// changes anything here: it hides the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Loads the ad into contentAdLayout again after the base class has done its delayed work.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout
				= (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.load(this, adLayout);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio630730_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * The order matters: the controls stub is inflated before the buttons are looked up, the
	 * recycler is set up before refreshAdapter can run, and the saved state is restored before the
	 * playlist source is chosen. The theme colours are applied last, once all control views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio630730_activity_title);

		// The stub is replaced by the music_controls layout and hidden when inflation yields no
		// view.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated controls' id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Assign handlers to the fixed buttons
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if ( prevButton != null ) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if ( nextButton != null ) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator
				= (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicator != null ) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator
				= (ImageButton)findViewById(R.id.indicator_repeat);
		if ( repeatIndicator != null ) {
			repeatIndicator.setOnClickListener(this);
		}

        // setHasFixedSize tells the RecyclerView that its own size does not change with the
        // adapter's contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getStationIndex(this);
		}

		boolean restoredTrackInfo = false;

		// The keys here must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.
					getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.
					getParcelable("GettingTrackInfo");
			// A pending item means a track info fetch was running when the state was saved.
			if (pendingInfoItem != null) {
				restoredTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.
					getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.
					getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.
					getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.
					getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.
					getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.
					getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.
					getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The last title is shown again at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			progressPending = savedInstanceState.
					getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.
					getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.
					getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if ( intent != null ) {
			// The autoplay index is taken only on a fresh start, so recreating after a rotation
			// does not start the track again. For example, AutoPlayTrack 3 gives 3 on launch and
			// -1 after a rotation.
			autoPlayTrackIndex = ( savedInstanceState == null ) ? intent.getIntExtra(
					"AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra(
					"fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not expanding, an expandable playlist is loaded from its saved file.
		// Otherwise the playlist is built at once from the resource arrays, and the adapter is
		// bound to it straight away.
		if ( !Audio630730_PlaylistManager.isExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio630730_track_types, R.array.Audio630730_track_files);
			if ( playlistExpandable ){
				needRefresh = true;
				// A zero max age is used while track info is shown or was being fetched.
				long maxAge = (showingTrackInfo || restoredTrackInfo)
						? 0
						: DateUtils.DAY_IN_MILLIS;
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// The expander carries the playlist key, the resource arrays, the current shuffle
				// and repeat modes and this activity's class name. build() returns the finished
				// playlist.
				Playlist.PlaylistExpander expander
						= new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Audio630730/playlist_0";
				expander = expander.withResources(this,
						R.array.Audio630730_track_files,
						R.array.Audio630730_track_titles,
						R.array.Audio630730_track_descriptions,
						R.array.Audio630730_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				this.playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			// While an expansion is running, the flags are computed only on a fresh start, because
			// restored state already holds them. The spinner call is deferred when the menu does
			// not exist yet.
			if ( savedInstanceState == null ) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio630730_track_types,
						R.array.Audio630730_track_files);
			}
			if ( Audio630730_PlaylistManager.isExpanding(this) ) {
				setRefreshSpinnerShown();
			}
		}

		// The volume keys adjust the music stream while this activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout =
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.load(this, contentLayout);

		Display display
				= ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no foreground colour, so the accent is taken from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * SEQUENTIAL sets the shuffle icon and the secondary colour. SHUFFLE keeps the current icon
	 * and uses the accent colour. Any other value falls back to the icon and the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator
				= (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicator != null ) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon in
	 * the accent colour. ALL_TRACKS shows the repeat icon in the accent colour. The final
	 * setColorFilter decides the tint for the three named modes.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator
				= (ImageView)findViewById(R.id.indicator_repeat);
		if ( repeatIndicator != null ) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Each start binds both services and registers the receivers that onStop removes, then updates
	 * the player bar from whatever state is known.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START action with BIND_AUTO_CREATE creates the service if needed. serviceBinding
		// blocks a second bind until onStop resets it.
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
	    	Intent startIntent = new Intent("com.torvolix.gas.audio.action.START", null,
    	    	 this, AudioService.class);
    		startIntent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);

   			this.bindService(startIntent, audioServiceConnection,
   					Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes the result of bindService, so a bind that failed is tried again on the
		// next start.
		if ( !cacheBound ) {
			cacheBound = this.bindService(new Intent(this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null. onStop unregisters it and sets
		// it to null, so it is registered once per start.
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.torvolix.gas.broadcast.STATE_CHANGED");
			filter.addAction("com.torvolix.gas.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torvolix.gas.broadcast.POSITION_CHANGED");
			filter.addAction("com.torvolix.gas.broadcast.TRACK_CHANGED");
			filter.addAction("com.torvolix.gas.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.torvolix.gas.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torvolix.gas.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if ( playlistManagerReceiver == null ) {
			IntentFilter filter
					= new IntentFilter("com.torvolix.gas.Audio630730.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torvolix.gas.Audio630730.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torvolix.gas.Audio630730.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torvolix.gas.Audio630730.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torvolix.gas.Audio630730.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
	 * receivers and drops view references. The next onStart then rebuilds all of this.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// No save is started while the manager is already saving or expanding.
			if (!Audio630730_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is called while bound or binding. The flags reset so the next onStart
		// binds again.
		if ( serviceBound || serviceBinding ) {
			this.unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if ( cacheBound ) {
			this.unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The setters look these views up again on next use.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * Cancels any running track info fetch, then drops the pending item and the service reference
	 * before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();

		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, the playlist's player state and its current index in
	 * this activity's private preferences. restoreListScroll reads listIndex back.
	 */
	private void saveListState() {
		if ( layoutManager == null ) return;
		// NO_POSITION means no row is fully visible, and it is stored as 0, the first row.
		int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if ( firstItem == RecyclerView.NO_POSITION ) {
			firstItem = 0;
		}
		SharedPreferences prefs;
		prefs = getPreferences(Context.MODE_PRIVATE);
		if ( prefs == null ) return;
		SharedPreferences.Editor editor = prefs.edit();
		if ( editor == null ) return;
		editor.putInt("listIndex", firstItem);

		if ( playlist != null ) {
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		// commit writes the preferences before returning.
		editor.commit();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change. onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys here are the ones onCreate reads. The scroll offset is read from the live
		// dialog view only while the info dialog is shown; otherwise the last stored value is
		// kept.
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. An EXPANDED status expands again, and
		// a SAVED one reloads with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status
					= Audio630730_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reads REPEAT_MODE, with OFF as the default. It returns null only when no preferences object
	 * exists. A stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences preferences = getPrefs();
		if ( preferences != null ) {
			return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	/**
	 * Preferences come first. The playlist, then the service, then OFF are used only when
	 * loadSavedRepeatMode returns null. For example, with preferences holding ONE_TRACK, the
	 * result is ONE_TRACK even if the playlist says OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;
			} else if ( audioService != null ) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Builds the share text for an item. For example, title Song, artist A and year 1999 give
	 * "Song (A, 1999)". A shareable item adds " " and its URI. With no title, the URI alone is
	 * used and nothing is added. The result is wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String metadata = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					metadata += title + " (";
					if (haveArtist) {
						metadata += artist;
						if (haveAlbum) {
							metadata += ", " + album;
						}
						if (haveYear) {
							metadata += ", " + year;
						}
					} else if (haveAlbum) {
						metadata += album;
						if (haveYear) {
							metadata += ", " + year;
						}
					} else if (haveYear) {
						metadata += year;
					}
					metadata += ")";
				} else {
					metadata = title;
				}
				// A shareable item adds its URI after a space, and only when a title is present.
				if (audioItem.isShareable()) {
					if (metadata.length() > 0)
						metadata += " ";
					metadata += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					metadata = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, metadata);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if ( position < 0 ) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group ids 1 to 4 and 6 match the cases in onContextItemSelected. Each entry's item id is
	 * the row position, which is later used as the playlist index. The info entry is added only
	 * for a non-null item, and the ringtone entry only on devices with a phone radio.
	 */
	@Override
	public void addTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneAction && hasCellularRadio()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationAction) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * False for a null URI. Otherwise true unless the URI equals lastBadHtml; for example, a URI u
	 * against a lastBadHtml of u gives false.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state, then posts to the handler to close the progress dialog, build the
	 * info text and show the info dialog. Artist, album and year are blanked, so only the title,
	 * the listener block and the description can appear.
	 */
	private void showTrackInfo(AudioItem audioItem,
							   TrackData trackData) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_MUSIC_INFO_PROGRESS);

					String shoutcast;
					// The comparison with != means only the exact object returned by
					// TrackData.empty() counts as no data.
					if (trackData != null && trackData != TrackData.empty()) {
						String eol = System.getProperty("line.separator");
						// With a non-empty name, the title becomes the item title, two line
						// separators, then the name.
						trackInfoTitle = trackData.getName().length() > 0 ?
								audioItem.title + eol + eol +
										trackData.getName() :
								audioItem.title;

						String currentListenerText = getString(
								R.string.metadata_current_listeners,
								trackData.currentListeners,
								trackData.uniqueListeners);
						String peakListenerText = getString(
								R.string.metadata_peak_listeners,
								trackData.peakListeners);
						String maxListenerText = getString(
								R.string.metadata_max_listeners,
								trackData.maxListeners);
						String bitrateText = getString(
								R.string.metadata_bitrate,
								trackData.bitrate);
						// A non-zero online value picks the online status text. The status,
						// listener counts and bitrate then follow on separate lines.
						shoutcast = (trackData.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) +
								eol +
								currentListenerText + eol +
								peakListenerText + eol +
								maxListenerText + eol +
								bitrateText;
					} else {
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// Reset so the new dialog opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_MUSIC_INFO);
					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The view is looked up lazily and the call does nothing while it is absent.
	 */
	private void setCurrentTimeText(String currentTime) {
		if ( currentTimeView == null )
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if ( currentTimeView != null ) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Same lazy lookup as setCurrentTimeText, for the total time label.
	 */
	private void setTotalTimeText(String totalTime) {
		if ( totalTimeView == null )
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if ( totalTimeView != null ) {
			totalTimeView.setText(totalTime);
		}
	}

	@Override
	public void onClick(View view) {
		if ( view == null ) return;
		int id = view.getId();
		// Play hands the local playlist to the service and starts the play action at the
		// playlist's current index, or 0 without a playlist.
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int currentIndex = 0;
				if ( playlist != null ) {
					currentIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.torvolix.gas.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if ( id == R.id.prev ) {
			// When the service holds this playlist, the previous action goes to the service.
			// Otherwise only the local index moves and the list is redrawn. Without a playlist, a
			// toast is shown.
			if ( isCurrentPlaylistPlaying() ) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if ( id == R.id.next ) {
			// Same routing as previous: the service's next action, or a manual advance of the
			// local playlist.
			if ( isCurrentPlaylistPlaying() ) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if ( playlist != null ) {
				playlist.advance(Playlist.AdvanceSource.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if ( id == R.id.indicator_shuffle ) {
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();
			if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if ( id == R.id.indicator_repeat ) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * One Toast object is reused and only its text changes. Null or empty text is ignored.
	 */
	private void showToast(String text) {
		if ( text != null && text.length() > 0 ) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				return true;
			}
			// Saves the scroll position first, since the expanded playlist is later shown through
			// refreshAdapter, which restores it.
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
			// The repeat items return true only when a playlist exists; otherwise they fall
			// through to the base class.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			}
			case R.id.share: {
				// The share text uses the service's current title unless it is empty or no_track,
				// plus the URI for a shareable item. Without a service track it falls back to the
				// local current item's label. The station name is used last.
				String metadata = "";
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getTitle();
					if (currentTitle != null && currentTitle.length() > 0
							&& !currentTitle.equals(getString(R.string.no_track))) {
						metadata = getString(R.string.listening_to, currentTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (metadata.length() > 0)
							metadata += " ";
						metadata += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					metadata = buildTrackLabel(playlist.getCurrentItem());
				}
				if (metadata.length() == 0) {
					metadata = getString(R.string.listening_to,
							StationNames.getStationName(this, stationIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, metadata);
				startActivity(shareIntent);
				return true;
			}
			// The shuffle items apply the mode and then still go on to the base class.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, then updates the
	 * indicator, stores PLAYLIST_MODE and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
								String message) {
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = mode;
			// Avoid shuffling the same list twice
			if ( mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.isEquivalentTo(playlist)) ) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// The mode is stored in every case, so getShuffleMode returns it later even without a
		// playlist or service.
		SharedPreferences preferences = getPrefs();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service, on the local playlist and on the indicator, then stores
	 * REPEAT_MODE. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
							   String message) {
		if ( audioService != null ) {
			audioService.setRepeatMode(mode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getPrefs();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * Reads PLAYLIST_MODE, with SEQUENTIAL as the default. It returns null only without a
	 * preferences object, and a stored name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences preferences = getPrefs();
		if ( preferences != null ) {
			return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * The same order as getRepeatMode: preferences, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Runs before each showDialog. For the info dialog it fills every section, hiding the heading,
	 * divider and text of any section whose string is empty. For the progress dialog it starts the
	 * fetch that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_MUSIC_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.
							findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;
						// An empty or missing title is shown as track_has_no_title.
						if (title == null || title.length() == 0) {
							title = getString(
									R.string.track_has_no_title);
						}
						textView.setText(title);
					}
					View heading = trackInfoView.findViewById(
							R.id.artist_heading);
					View line = trackInfoView.findViewById(
							R.id.artist_line);
					TextView content = (TextView) trackInfoView.
							findViewById(R.id.artist_text);
					if (trackInfoArtist == null ||
							trackInfoArtist.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (content != null) {
							content.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (content != null) {
							content.setText(trackInfoArtist);
							content.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(
							R.id.album_heading);
					line = trackInfoView.findViewById(
							R.id.album_line);
					content = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null ||
							trackInfoAlbum.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (content != null) {
							content.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (content != null) {
							content.setText(trackInfoAlbum);
							content.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					content = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null ||
							trackInfoYear.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (content != null) {
							content.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (content != null) {
							content.setText(trackInfoYear);
							content.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null ||
							trackInfoShoutcast.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (content != null) {
							content.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (content != null) {
							content.setText(trackInfoShoutcast);
							content.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(
							R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					content = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null ||
							trackInfoDescription.length() == 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (content != null) {
							content.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (content != null) {
							content.setText(trackInfoDescription);
							content.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.
									findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the current layout pass, and
								// restores trackInfoScrollY.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case DIALOG_MUSIC_INFO_PROGRESS: {
				AudioItem audioItem = pendingInfoItem;
				if (audioItem != null) {
					// Live items are fetched with TrackInfoFetcher unless their URI equals
					// lastBadHtml; in that case empty data is shown at once. The callback clears
					// lastBadHtml when real data arrives.
					if (audioItem.source.isLive()) {
						if (isDifferentFromLastHtml(audioItem.uri)) {
							pendingInfoItem = audioItem;
							TrackInfoLoader.Callback callback
									= new TrackInfoLoader.Callback() {
								@Override
								public void onTrackInfo(
														  TrackData trackData) {
									if (trackData != null && trackData != TrackData.empty()) {
										lastBadHtml = null;
									}
									showTrackInfo(audioItem, trackData);
								}
							};
							TrackInfoFetcher fetcher
									= new TrackInfoFetcher(callback);

							infoTask = fetcher;
							fetcher.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfo(audioItem, TrackData.empty());
						}
					} else {
						pendingInfoItem = audioItem;
						TrackInfoLoader.Callback callback
								= new TrackInfoLoader.Callback() {
							@Override
							public void onTrackInfo(
													  TrackData trackData) {
								showTrackInfo(audioItem, trackData);
							}
						};
						// Asset items are read through an AssetFileDescriptor. Every other item
						// that is not live goes through RemoteTrackInfoTask with its URI.
						if (audioItem.isAsset()) {
							AssetTrackInfoTask task
									= new AssetTrackInfoTask(callback);
							infoTask = task;
							try {
								String fileName = audioItem.uri;
								// Asset names are relative to the playlist folder: folder audio
								// and uri a.mp3 open audio/a.mp3.
								// The playlist may still be loading after a rotation
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !("".equals(folder))) {
									fileName = folder + "/" + fileName;
								}

								AssetFileDescriptor afd =
										getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException ioe) {
								ioe.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showToast(
													audioItem.uri);
											removeDialog(DIALOG_MUSIC_INFO_PROGRESS);
										}
									});
								}
							}
						} else {
							RemoteTrackInfoTask task
									= new RemoteTrackInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed on the next handler turn.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_MUSIC_INFO_PROGRESS);
							}
						});
					}
				}
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds each dialog once. trackInfoView is kept in a field for onPrepareDialog and
		// onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so a later save does not
		// bring the dialog back.
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;
		switch (id) {
			case DIALOG_MUSIC_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.
						inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder = builder.setCancelable(true);
				builder = builder.setView(trackInfoView);
				builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						showingTrackInfo = false;
					}
				});
				builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_MUSIC_INFO_PROGRESS:
				ProgressDialog progressDialog
						= new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(
						R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.
						OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and forgets the pending
						// item, so showTrackInfo is not reached for it.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_MUSIC_INFO_PROGRESS);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is always shown as an action when enabled. The refresh item is kept only
		// while needRefresh is true, and a spinner asked for before the menu existed is shown now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				setRefreshSpinnerShown();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Select the current mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in addTrackContextMenu, and the group picks the
		// action. An id of -1 goes straight to the base class.
		int id = item.getItemId();
		if (id == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case 1: /* ringtone */
				if (showRingtoneAction) {
					// The ringtone actions first need write-settings access, then the storage
					// permission. The group number goes along as the request code for both steps.
					if (canWriteSettings()) {
						requestStoragePermissionForRingtone(1, id);
					} else {
						requestWriteSettingsForRingtone(1, id);
					}
				}
				break;
			case 2: /* notification sound */
				if (showNotificationAction) {
					if (canWriteSettings()) {
						requestStoragePermissionForRingtone(2, id);
					} else {
						requestWriteSettingsForRingtone(2, id);
					}
				}
				break;
			case 3: /* alarm sound */
				if (showAlarmAction) {
					if (canWriteSettings()) {
						requestStoragePermissionForRingtone(3, id);
					} else {
						requestWriteSettingsForRingtone(3, id);
					}
				}
				break;
			case 4: /* share */
				if (showShareAction) {
					Intent shareIntent = null;
					String metadata;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							metadata = buildTrackLabel(audioItem);
							if (metadata.length() == 0) {
								metadata = getString(R.string.listening_to,
										StationNames.getStationName(this, stationIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, metadata);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						pendingInfoItem = audioItem;
						showDialog(DIALOG_MUSIC_INFO_PROGRESS);
					}
				}
				break;
			case 11:
				// Download, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.source.isLive()) {
						// Each PendingIntent gets its own request code from IdGenerator.next(),
						// since PendingIntents that differ only in extras would otherwise match.
						// The play intent is handed to the download so playback of this row can
						// start once it finishes.
						int intentId = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;

						Intent cacheIntent = new Intent(
								"com.torvolix.gas.audio.action.PLAY",
								null, this, AudioService.class);
						cacheIntent.putExtra("com.torvolix.gas.extra.TRACK_INDEX",
								id);
						cacheIntent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE",
								0);
						if (playlist != null) {
							cacheIntent.putExtra("com.torvolix.gas.extra.PLAYLIST_ID",
									playlist.id);
						}
						cacheIntent.putExtra(
								"com.torvolix.gas.extra.PLAYLIST_MANAGER_PREFIX",
								Audio630730_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							cacheIntent.putExtra("com.torvolix.gas.extra.TITLE", title);
						}

						Intent playlistIntent = Audio630730_PlaylistManager.createLoadIntent(this,
								"Audio630730_playlist.json");
						cacheIntent.putExtra("com.torvolix.gas.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

						PendingIntent pendingIntent
								= PendingIntent.getService(this,
								intentId, cacheIntent, 0);

						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri,
										false, true, pendingIntent);
							} else {
								// Without a bound cache service, the download goes as a DOWNLOAD
								// intent carrying the same autoplay PendingIntent.
								Intent intent = new Intent("com.torvolix.gas.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torvolix.gas.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.torvolix.gas.extra.AUTOPLAY", true);
								intent.putExtra("com.torvolix.gas.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download without playback
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.source.isLive()) {
						// Downloads without the autoplay step, either directly or by a DOWNLOAD
						// intent with AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent intent
									= new Intent("com.torvolix.gas.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.torvolix.gas.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.torvolix.gas.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Abort download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14: // Play
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				// Pause and stop act only when the row is the current index of a playlist the
				// service also holds. Autoplay is turned off first.
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(
							audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(
							audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // Reset progress
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(
							audioService.getPlaylist());
					boolean changed = false;
					// For the current row of the shared playlist, the service also seeks to 0. For
					// any other row, only the stored progress is reset, and only with a bound
					// cache service.
					if (samePlaylist && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(
									playlist.getItemUri(id), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getItemUri(id), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter
								= recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// Deletes the cached file directly, or by a DELETE intent when the cache
						// service is not bound.
						if (audioCacheService != null) {
							audioCacheService.deleteCacheFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.torvolix.gas.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torvolix.gas.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private void requestStoragePermissionForRingtone(
			final int requestCode, final int itemIndex) {
		// pendingRequestCode holds the menu group (1 to 3) and pendingItemIndex the row. Both go
		// back to -1 once the request ends.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// The storage request uses the group number as its request code, so
		// onRequestPermissionsResult can pick the ringtone type. When the permission is already
		// granted, the type is applied at once.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg,
												int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions
												(Audio630730.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Groups 1 to 3 map to the ringtone, notification and alarm types that
			// getRingtoneTypeName names.
			switch (requestCode) {
				case 1:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * True whenever the service's playlist has the same content as ours, whatever the playback
	 * state. False when either side is missing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if ( audioService != null && playlist != null ) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		} else {
			return false;
		}
	}

	/**
	 * Does nothing while the label view is missing. Otherwise it stops blinking and leaves the
	 * label visible.
	 */
	private void resetTimeBlink() {
		if ( blinkTimer != null && currentTimeView != null ) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, which holds the list state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.torvolix.gas.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * statusText is set before the view lookup, so the text is kept and saved even when no title
	 * view exists.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		if ( trackTitleView == null )
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if ( trackTitleView != null ) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the local index, then takes the item from the adapter. With an item and a service, the
	 * playlist goes to the service and the play action is sent with the index. If not yet bound,
	 * the play intent is also used to bind; otherwise the bar is updated.
	 */
	private void playTrack(int index) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if ( adapter != null ) {
			item = adapter.getItem(index);
		}

		if ( item != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.torvolix.gas.extra.TRACK_INDEX", index);
			startService(intent);
			// Set to null so the next title update looks the view up again.
			trackTitleView = null;
			if ( !serviceBound ) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	// Keeps the service's current track when its playlist is replaced
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist old = audioService.getPlaylist();
			if ( old != null ) {
				Playlist.ensureStore();
				// When the service's old playlist is not the activity's playlist and has different
				// content, the method returns with the service untouched. Otherwise the current
				// index is carried over.
				if ( !old.isSameAs(playlist) ) {
					if ( !old.isSamePlaylist(newPlaylist) ) {
						return;
					}
					// The old index is kept when its item is the service's current item. If not,
					// the item is searched in the new playlist, first as an item and then by URI.
					// For example, old index 2 holding the playing item gives 2; an old index of
					// -1 with the URI at position 5 in the new list gives 5.
					int index = old.getCurrentIndex();
					if ( index == -1 || !AudioItem.isSameItem(old.getItem(index),
							audioService.getCurrentItem()) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							index = newPlaylist.indexOf(currentItem);
							if ( index == -1 ) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if ( newPlaylist.isValidIndex(index) ) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new playlist whenever an old one
				// existed.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private static String getEventName() {
		// Always gives audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + String.valueOf(type));
		}
		return name;
	}

	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * ringtoneType must be one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM,
	 * because getRingtoneTypeName throws on any other value in the messages below.
	 */
	private void setAsRingtoneOrSound(final int position, final int ringtoneType) {
		// The storage check comes first. Then the item must be valid, must not be live, and a
		// ringtone needs a phone radio, before SetRingtoneService gets the item, the playlist
		// folder and the type.
		if ( !isExternalStorageMounted() ) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if ( playlist != null ) {
			AudioItem audioItem = null;
			if ( playlist.isValidIndex(position) ) {
				audioItem = playlist.getItem(position);
			}

			if ( audioItem != null ) {
				if (audioItem.source.isLive())  {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				}
				else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torvolix.gas.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.torvolix.gas.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.torvolix.gas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		// Below API 23 the write-settings access is not needed, so this is always true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Keeps the group and row, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50. Cancel or dismissal clears the pending values.
	 */
	private void requestWriteSettingsForRingtone(final int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg,
										int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent modifyIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								modifyIntent.setData(Uri.parse(
										"package:com.torvolix.gas"));
								startActivityForResult(modifyIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode,
									int resultCode,
									Intent data) {
		// 50 is the code used in requestWriteSettingsForRingtone. Once access is granted, the flow
		// goes on to the storage permission step with the saved group and row.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermissionForRingtone(
							pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; it tells them apart by the button argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] results) {
		// Codes 1 to 3 come from requestStoragePermissionForRingtone and apply the saved row. The
		// pending values are cleared after any result, including codes passed to the base class.
		switch (requestCode) {
			case 1:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	private void applyThemeColors(int foregroundColor) {
		// -1 means no foreground colour. The accent then comes from the toolbar theme when that
		// attribute resolves; otherwise the current accent stays.
		if (foregroundColor != -1) {
			accentColor = foregroundColor;
		} else {
			int theme
					= ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getContextColor(
						ThemeUtils.getThemedContext(this, theme));
			}
		}
		// secondaryColor starts equal to the accent and is blended with the toolbar theme when
		// that attribute resolves.
		secondaryColor = accentColor;
		int theme
				= ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.blendColor(
					ThemeUtils.getThemedContext(this, theme),
					accentColor);
		}

		// Transport buttons and time labels use the accent colour, and the shuffle and repeat
		// indicators use the secondary colour.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if ( imageView != null ) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if ( imageView != null ) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if ( textView != null ) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if ( textView != null ) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if ( imageView != null ) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if ( imageView != null ) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if ( imageView != null ) {
			imageView.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if ( imageView != null ) {
			imageView.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if ( textView != null ) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
										int foregroundColor) {
		// -1 means no toolbar colour, and the controls background is left as it is.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout)findViewById(
					R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// The foreground colour is passed on even when no toolbar colour was given.
		applyThemeColors(foregroundColor);
	}

	/**
	 * Seeds the manager with a playlist built from the key and modes, without the resource arrays;
	 * their ids go as extras instead. SAVE_AFTER_EXPANDING asks for a save, and the spinner is
	 * shown while the expansion runs.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.torvolix.gas.Audio630730.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio630730_PlaylistManager.class);
		Playlist.PlaylistExpander expander
				= new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audio630730/playlist_0";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio630730_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio630730_track_files);
		intent.putExtra("com.torvolix.gas.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio630730_track_titles);
		intent.putExtra("com.torvolix.gas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio630730_track_descriptions);
		intent.putExtra("com.torvolix.gas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio630730_track_types);
		intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME",
				"Audio630730_playlist.json");
		intent.putExtra("com.torvolix.gas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		setRefreshSpinnerShown();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
	 * position and, with a service present, consumes any autoplay request, with the track index
	 * taking priority over autoPlayPending.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this /* ItemClickListener */,
					this /* ItemLongClickListener */,
					playlist,
					R.layout.audio_list_row_audio630730));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if ( playlist != null ) {
			if (audioService != null) {
				if (autoPlayTrackIndex >= 0) {
					boolean samePlaylist
							= playlist.isSamePlaylist(audioService.getPlaylist());
					// Autoplay happens only while the service is stopped, or while it is paused
					// on another playlist. The request is cleared either way.
					if (audioService.isStopped() ||
							audioService.isPaused() && !samePlaylist) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean samePlaylist
							= playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							audioService.isPaused() && !samePlaylist) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Scrolls to the saved first row, or 0 when none was stored.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs;
		prefs = getPreferences(Context.MODE_PRIVATE);
		if ( prefs == null ) return;
		int listIndex = prefs.getInt("listIndex", 0);
		if ( layoutManager != null )
			layoutManager.scrollToPosition(listIndex);
	}

	/**
	 * Without a menu item, the request is kept in progressPending until onCreateOptionsMenu can
	 * show it.
	 */
	private void setRefreshSpinnerShown() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears the action view when the item exists and always clears the pending request.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Looks up the seek bar each time, since onStop sets it to null. When the service does not
	 * hold this playlist, everything is reset to no_track and 0:00. Otherwise the bar, title and
	 * times come from the service, and the progress loop and seek listener are set up.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null ) {
			boolean playing = audioService != null && isCurrentPlaylistPlaying();

			if (!playing) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				resetTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when none is known yet or it reads
					// no_track. Any other text, such as an error message, is kept.
					if (trackTitleView == null || statusText == null) {
						setTrackTitleText(audioService.getTitle());
					} else if (statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getTitle());
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromUser) {
						// Only drags by the user seek, and only while the service holds this
						// playlist. The time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean play) {
		// The pause button replaces play only when play is requested and the service holds this
		// playlist.
		boolean showPause = play && isCurrentPlaylistPlaying();

		if ( playButton == null )
			playButton = (ImageButton)findViewById(R.id.play);
		if ( playButton != null ) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if ( pauseButton != null ) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The playlist is placed in the manager before the SAVE intent is sent, so the manager's
	 * static current playlist is already this one when the intent goes out.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.torvolix.gas.Audio630730.PlaylistManager.action.SAVE",
				null, this, Audio630730_PlaylistManager.class);
		intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME",
				"Audio630730_playlist.json");
		Audio630730_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds as
	 * an extra. The receiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches are where this
	 * activity handles the two outcomes.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeInMillisecs) {
		Intent playlistIntent
				= new Intent("com.torvolix.gas.Audio630730.PlaylistManager.action.LOAD",
				null, this, Audio630730_PlaylistManager.class);
		playlistIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME",
				"Audio630730_playlist.json");
		playlistIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMillisecs);

		startService(playlistIntent);
	}
}
