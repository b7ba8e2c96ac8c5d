/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService tracking downloaded copies of tracks. onCreate
 * either builds the playlist directly from resource arrays or asks Audio564943_PlaylistManager to
 * load or expand it; the manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps the new list in and hands it to the service through
 * syncServicePlaylist. onStart binds both services and registers the local receivers, and onStop
 * saves the list, cancels the cache sync and undoes the bindings and registrations.
 * AudioServiceReceiver repaints the control bar and the rows only while this screen's playlist is
 * the one the service holds. Auto-play flags from the launching intent are consumed once, by
 * onServiceConnected or by updateList, whichever runs after both the list and the service exist.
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
import android.support.v4.content.ContextCompat;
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

public class Audio564943 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the five audio service broadcasts and removed in onStop. Each
     * action maps to a change in the control bar (seek bar, times, play or pause button, title) or
     * a redraw of the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every broadcast is dropped unless isCurrentPlaylistActive holds. That covers the
            // time before the service binds (audioService still null) and playback of some other
            // playlist, which must not repaint this screen.
            if (! isCurrentPlaylistActive()) {
                return;
            }
            
            if ("com.torvolix.gas.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.torvolix.gas.extra.STATE");
                int playerType = intent.getIntExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException when the state extra names no
                // PlaybackState constant, and NullPointerException when the extra is missing, so
                // the service must always send a valid name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again here before
                        // being reset to the start.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is cleared on stop unless it already shows the "no track"
                        // text, so that message stays visible after a stop that follows it.
                        if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the title comes straight from the service and the pause
                        // button is shown at once (updatePlayButtons(true)), even before any
                        // position is known.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar re-reads the duration and position from the service and,
                        // because the state is now playing, schedules progressUpdater to keep the
                        // bar moving every second.
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused starts the blinking of the current-time view; every other state
                        // calls stopBlink, which halts it and leaves the view visible.
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }

                // The rows are redrawn after every state change so the per-row playing or paused
                // indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torvolix.gas.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is put straight into the seek bar, whose max was set from
                // audioService.getDuration in updateSeekBar, so both must use the same units for
                // TimeFormatter to show a matching time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torvolix.gas.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.torvolix.gas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torvolix.gas.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the "no track" string. Non-empty text is replaced
                // by an empty title when the service is stopped and the title shows something
                // other than "no track"; for example, stopped with "Song A" shown, a new "Song A"
                // text blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (! "com.torvolix.gas.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.torvolix.gas.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.torvolix.gas.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.torvolix.gas.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torvolix.gas.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to
     * Audio564943_PlaylistManager. The loaded list itself is taken from the manager's static
     * getCurrentPlaylist, not from intent extras, so it must be set there before the broadcast
     * arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.torvolix.gas.Audio564943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. It is true only when the service is bound and holds either no list or
                // one isSamePlaylist reports as ours; a service playing some other list is left
                // alone.
                boolean update = ! (audioService == null ||
                    (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read before the swap and copied onto the new list.
                // currentRepeatMode and currentShuffleMode read the preferences first, so the
                // user's stored choice wins over whatever the loaded file held.
                Playlist.RepeatMode saveRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = currentShuffleMode();

                Playlist currentList = Audio564943_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the screen, the service and the file
                // untouched.
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    // syncServicePlaylist keeps the playing track selected in the new list and
                    // gives the list to the service when the service holds the same playlist or
                    // none.
                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // Writes the list back through the manager; savePlaylistFile also stores this
                    // list as the manager's current playlist before the save starts.
                    savePlaylistFile();

                    // Restore the latest state in the service.

                    if (update) {
                        // Setting the list again here (after syncServicePlaylist) uses the update
                        // flag worked out against the old list, so the service ends up holding the
                        // new instance when it was playing our old one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Runs after the service got the new list, so isCurrentPlaylistActive inside
                    // updateSeekBar already sees it.
                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.torvolix.gas.Audio564943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so it is rebuilt from the resource arrays;
                // expandPlaylist also shows the refresh spinner until PLAYLIST_EXPANDED or ERROR
                // arrives.
                expandPlaylist();
            } else if ("com.torvolix.gas.Audio564943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same swap as for PLAYLIST_LOADED, without the save step: the EXPAND request
                // carries SAVE_AFTER_EXPANDING, so the manager saves on its side.
                boolean update = ! (audioService == null ||
                    (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode saveRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = currentShuffleMode();

                Playlist currentList = Audio564943_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when the manager returned no list, so a failed
                // expand doesn't leave the refresh item spinning.
                stopRefresh();
            } else if (! "com.torvolix.gas.Audio564943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.torvolix.gas.Audio564943.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED matches no branch and is ignored; for ERROR only the
                // ERROR_EXPANDING status stops the spinner, other statuses change nothing.
                String statusValue = intent.getStringExtra("com.torvolix.gas.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track flags and statuses into line with
     * Wi-Fi state, file presence and what the audio service is playing. A new task is created each
     * time the cache service connects and is cancelled in onStop; it reads the activity's fields
     * from its worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by the code that creates the task before execute; doInBackground dereferences it
         * with no null check.
         */
        Audio564943 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service the pass does nothing and returns false,
            // so no redraw follows.
            if (list != null && activity.audioCacheService != null) {
                boolean wifiOn = NetworkUtils.isWifiConnected();
                boolean mobileDataOn = NetworkUtils.isMobileConnected();
                if (activity.audioService != null) {
                    // active means the service is playing this list; otherwise AudioItem.empty()
                    // stands in as the current item, so isCurrent is decided against that
                    // placeholder.
                    boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (active) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();
                    // The loop checks isCancelled before each item so onStop's cancel ends the
                    // pass between items.
                    for (int i = 0; i < n && ! this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrent = item.matches(currentItem);

                        // Only tracks the cache service reports as downloaded get their flag or
                        // status reconciled; the current-track marking below applies to every
                        // item.
                        if (activity.audioCacheService.isItemDownloaded(url)) {
                            // Flags only change if Wifi goes on or off
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // Flagged items stay flagged only while Wi-Fi is on and the cached
                            // file exists. An unflagged DOWNLOADED item becomes flagged under the
                            // same condition, otherwise its status drops to NONE. Example: Wi-Fi
                            // off with a flagged item, the flag is cleared and changed becomes
                            // true.
                            if (cacheItem.flagged) {
                                if (! (wifiOn && activity.cachedFileExists(cacheItem.filename))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                if (wifiOn && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            // state comes from the cacheItem object fetched above. A QUEUED item
                            // starts downloading when mobile data is on, but only if it is
                            // downloadable and not a live source.
                            CacheItem.Status state = cacheItem.state;
                            if (mobileDataOn && state == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && ! item.source.isLive()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.Status.PLAYING ||
                                state == CacheItem.Status.STREAMING) && (! active || ! isCurrent)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track of this list gets STREAMING, PLAYING or
                        // PAUSED from the service; a stopped service leaves its status as it was.
                        if (active && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.Status.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.Status.PLAYING);
                                }
                                
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url,
                                        CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }                    
                    }
                }
                else {
                    // With no audio service bound, only the Wi-Fi and file reconciliation runs: no
                    // current-track marking and no downloads of queued items.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && ! this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.isItemDownloaded(url)) {
                            // Flags only change if Wifi goes on or off
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.flagged) {
                                if (wifiOn && activity.cachedFileExists(cacheItem.filename)) {
                                    // An item that is already correct is skipped with continue, so
                                    // it doesn't set changed.
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiOn && activity.cachedFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // True when any flag or status was written, which tells onPostExecute to redraw the
            // rows.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread; the redraw is skipped after a cancel or when
            // nothing changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * These flags gate both the context menu entries added in addTrackContextMenu and the handlers
     * in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick; the value read first decides whether the time view is shown or
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, and is
     * used to post dialog work from callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    
    protected RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. onPrepareDialog reads them and they are saved and
     * restored across recreation under the TrackInfo* keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    private LocalBroadcastManager localBroadcast;
    /**
     * Station index from StationNames, resolved once in onCreate and used as the fallback share
     * text.
     */
    int stationId = -1;
    /**
     * Item whose info is being fetched. A non-null value saved in the bundle marks a fetch that
     * was running before recreation.
     */
    AudioItem pendingItem;
    /**
     * True while the track info dialog is open; cleared by its OK button and by cancel.
     */
    boolean showingTrackInfo;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoLoader trackInfoLoader;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * URL that isNewBadHtml compares against to skip the live metadata fetch; saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Whether the list must come from the playlist manager (load or expand) rather than being
     * built straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that didn't come from a notification; consumed once, in
     * onServiceConnected or updateList.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    /**
     * Pending ringtone request: type 1, 2 or 3 (ringtone, notification, alarm) and the row
     * position, or -1 when none. The type doubles as the storage permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingPosition = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, read only on fresh creation; -1 means none.
     */
    private int autoPlayTrack = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the rows. onServiceConnected may replace it with the service's own
     * instance of the same playlist.
     */
    private Playlist playlist;
    private static boolean initialized = true;

    // Service
    private AudioService audioService;
    private ServiceConnection serviceConnection;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    // Cache service
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    /**
     * Set by the cache connection callback and checked by onStart and onStop.
     */
    private boolean cacheServiceBound;

    private BlinkTask blinkTask;
    /**
     * Moves the seek bar once a second while the service is playing; it stops posting itself when
     * playback ends.
     */
    private Runnable progressUpdater;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private MenuItem refreshItem;
    /**
     * True when the refresh spinner was asked for before refreshItem existed; onCreateOptionsMenu
     * starts it then. Saved in the bundle.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; true only for a list that comes from the playlist
     * manager.
     */
    private boolean needRefresh;
    private CacheOperation cacheOperation;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the previous one instead of queueing behind
     * it.
     */
    private Toast toast = null;
    
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and decides whether a stop or a
     * stopped service blanks the title.
     */
    private String statusText;

    private CacheSyncTask cacheSyncTask;

    /**
     * Starting values only; applyColors in onCreate and onToolbarSwatchReady replace both from the
     * theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;

    private static AndromoActivity.NavHelper parentChecker = new AndromoActivity.NavHelper();

    /**
     * Builds the service connections, the blink runnable and the progress updater once, so the
     * same objects are bound and unbound across each start and stop.
     */
    public Audio564943() {
        super();

        this.serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                // The service instance is taken from the binder; this depends on the service being
                // in the same process and returning a ServiceBinder.
                Audio564943.this.audioService =
                        (AudioService) ((ServiceBinder)service).service.get();
                Audio564943.this.serviceBound = true;

                // Update the UI if this is the current playlist
                updateSeekBar();
                // Restarts the blinking time after reconnecting to a service that is paused on
                // this list.
                if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    
                    // Three cases: the service holds no list or an empty one, so it is given ours;
                    // it holds the same playlist, so ours is replaced by the service's instance
                    // and the adapter is pointed at it, keeping indexes and state consistent with
                    // playback; it holds another list, which is left playing.
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)Audio564943.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }

                    // An explicit track from the launching intent wins over the generic
                    // first-track auto-play. Both flags are cleared so auto-play happens once per
                    // launch. updateList performs the same check when the playlist arrives after
                    // the service: a paused session of this playlist or any playing one is not
                    // restarted.
                    boolean autoPlayAllowed = audioService.isStopped()
                            || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()));
                    // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                    // plays; if the service is playing another list, nothing plays, yet both flags
                    // are still cleared.
                    if (autoPlayTrack >= 0) {
                        if (autoPlayAllowed) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        if (autoPlayAllowed) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
                // The icons are refreshed because the modes may now come from the service when no
                // preferences are available.
                updateShuffleIcon(currentShuffleMode());
                updateRepeatIcon(currentRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                Audio564943.this.serviceBound = false;
            }
        };

        this.cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                Audio564943.this.audioCacheService =
                    (AudioCacheService) ((ServiceBinder)service).service.get();
                Audio564943.this.cacheServiceBound = true;
                // The current cache file is set before the merge, and only then does the sync task
                // run, so the sync works on the merged records.
                Audio564943.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio564943.this.audioCacheService.mergeCacheFile("Audio564943_cache.dat");
                // A fresh task on every connection; onStop cancels whichever one is stored here.
                Audio564943.this.cacheSyncTask = new CacheSyncTask();
                Audio564943.this.cacheSyncTask.activity = Audio564943.this;
                Audio564943.this.cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Audio564943.this.cacheServiceBound = false;

                // Dropped with the connection, since the cache service it belonged to is gone.
                Audio564943.this.cacheOperation = null;
            }
        };

        // Each tick shows or hides the current-time view according to blinkVisible, then inverts
        // the flag; stopBlink halts it and leaves the view visible.
        this.blinkTask = new BlinkTask(new Runnable() {

            @Override
            public void run() {
                if (Audio564943.this.currentTimeView != null) {
                    Audio564943.this.currentTimeView.setVisibility(Audio564943.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio564943.this.blinkVisible = ! Audio564943.this.blinkVisible;
                }
            }});

        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Stops silently once the service is gone or the seek bar was cleared in onStop,
                // which ends the once-a-second loop.
                if (audioService == null || seekBar == null) {
                    return;
                }

                // Update seek bar position
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the text then shows 0:00 and the
                // bar, whose range starts at zero, is clamped to its start by the framework.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // It posts itself again only while playing, so a pause or stop ends the loop;
                // updateSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    /**
     * Builds the share text for one item. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)", and a shareable item adds " " plus its uri. With no title
     * only the uri is used, and a null item gives an empty part; the result is always wrapped in
     * the listening_to format.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean needAlbum = album != null && album.length() > 0;
                boolean needArtist = artist != null && artist.length() > 0;
                boolean needYear = year != null && year.length() > 0;

                if (needAlbum || needArtist || needYear) {
                    text = text + title + " (";
                    if (needAlbum) {
                        text += album;
                        if (needArtist) {
                            text += ", " + artist;
                        }
                        if (needYear) {
                            text += ", " + year;
                        }
                    }
                    else if (needArtist) {
                        text += artist;
                        if (needYear) {
                            text += ", " + year;
                        }
                    }
                    else if (needYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }

                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Starts setting a track as a system sound. When storage write permission is missing it asks
     * for it (after a rationale dialog when Android suggests one), using the type as the request
     * code so onRequestPermissionsResult can resume; when already granted it calls setAsSound at
     * once and clears the pending request.
     */
    private void startSetRingtone(int type, int index) {
        pendingRequestType = type;
        pendingPosition = index;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRequestType, the same 1, 2 or
                                        // 3 that onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(
                                                Audio564943.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingPosition = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }},
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingPosition = -1;
                            }});
            }
            else {
                ActivityCompat.requestPermissions(
                        Audio564943.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types 1, 2 and 3 map to the ringtone, notification and alarm sound kinds; any other
            // type is dropped.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list no older than maxAge milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.torvolix.gas.Audio564943.PlaylistManager.action.LOAD",
            null,
            this,
            Audio564943_PlaylistManager.class);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME",
            "Audio564943_playlist.json");
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies a shuffle mode to both the shown list and the service's list. When the mode is
     * SHUFFLE the service's list is shuffled only if isEquivalentTo says it differs from ours, so
     * a shared list is not shuffled twice. The mode is stored as PLAYLIST_MODE, which
     * currentShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }

        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (! list.isEquivalentTo(playlist)) {
                        list.shuffle();
                    }
                }
                else {
                    list.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so currentShuffleMode sees the new mode on the next
                // call.
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the shown list, updates the icon and stores it as
     * REPEAT_MODE, which currentRepeatMode reads before anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the icon's drawable and tints it with activeColor; SEQUENTIAL and any other
     * mode reset the drawable and use inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable in the active color; ALL_TRACKS uses the plain
     * repeat drawable in the active color; OFF and others use inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;                
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share okListener, whose which argument tells positive from negative; back or an
     * outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio564943.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id is the action code read by
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track
     * info appears only for a non-null item, and the ringtone entry only on phone-capable devices.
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
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564943_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the one requestWriteSettings uses. If the settings permission is now
     * granted, the stored request is started again, which goes on to the storage permission check;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingPosition != -1) {
                        startSetRingtone(pendingRequestType, pendingPosition);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        
        int id = v.getId();
        // Play hands our list to the service and asks it to play the list's current index, or 0
        // when there is no list.
        if (id == R.id.play) {
            
            // Play track
            
            if (audioService == null) {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int position = 0;
            if (playlist != null) {
                position = playlist.getCurrentIndex();
            }
            intent.putExtra("com.torvolix.gas.extra.TRACK_INDEX", position);
            intent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
            startService(intent);
            eventName();
            getActivityTitleForAnalytics();

        }
        else if (id == R.id.pause) {
            
            // Pause track
            
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            
        }
        else if (id == R.id.stop) {
            
            // Stop track
            
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            
        }
        else if (id == R.id.prev) {
            
            // Skip to previous track
            
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.next) {
            
            // Skip to next track
            
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            
            playlist.advance(Playlist.AdvanceSource.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode mode = currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = currentRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in addTrackContextMenu. Items carrying -1 are not this
        // list's and go to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Group 6 opens the progress dialog; onPrepareDialog then starts the fetch for pendingItem
        // and showTrackInfo replaces it with the result.
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            
            // Track info
            
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        boolean trackEvent = false;
        switch (groupId) {
            case 1:
                // Sound entries first need the system write-settings permission; without it
                // requestWriteSettings sends the user to the settings screen and onActivityResult
                // resumes the same request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // The share text comes from nowPlayingText for the chosen row, falling back to the
            // station name when that text is empty.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = nowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play: a play PendingIntent carrying the track index, playlist id,
            // manager prefix, title and a pending reload intent is handed to the cache service,
            // which fires it after the download. When the cache service isn't bound the same
            // request goes out as a DOWNLOAD intent.
            case 11:
                
                // Download and play
                
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && ! item.source.isLive()) {
                        // Each PendingIntent gets a new IdGenerator request code so it is not
                        // matched to one created earlier for a different track.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.torvolix.gas.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.torvolix.gas.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.torvolix.gas.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.torvolix.gas.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio564943_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.torvolix.gas.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio564943_PlaylistManager.createLoadIntent(this,
                            "Audio564943_playlist.json");
                        playIntent.putExtra("com.torvolix.gas.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingPlay);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.torvolix.gas.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.torvolix.gas.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.torvolix.gas.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.torvolix.gas.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download of a downloadable, non-live item, directly through the bound cache
            // service or by a DOWNLOAD intent when it isn't bound.
            case 12:
                
                // Download
                
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && ! item.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.torvolix.gas.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.torvolix.gas.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.torvolix.gas.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the choice does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                trackEvent = true;
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; other rows are left alone.
            case 16:
                
                // Pause the current track
                
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                
                // Stop the current track
                
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // On the row currently playing in this list the service seeks to 0 and the stored
            // progress is reset; on any other row only the stored progress is reset, which needs
            // the cache service.
            case 18:
                
                // Rewind the track to the start
                
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or by a DELETE intent when the cache service isn't
            // bound.
            case 19:
                
                // Delete the downloaded file
                
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.torvolix.gas.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.torvolix.gas.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCacheFile(item.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown group ids go to the superclass, which may own other context menus.
                return super.onContextItemSelected(menuItem);
        }

        if (trackEvent) {
            eventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio564943_activity_title);

        // The control bar is inflated from a ViewStub; setInflatedId(View.NO_ID) lets the inflated
        // root keep the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after the stub is inflated, since they live in the inflated
        // layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
 
        final ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1, so the lookup runs once per instance.
        if (stationId == -1) {
            stationId = StationNames.getStationIndex(this);
        }
      
        // restoringTrackInfo is true when a track-info dialog was open or a fetch was pending before
        // recreation.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;

            // The keys here must match those written in onSaveInstanceState, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once so the bar doesn't flash "no track" while the
                // service rebinds.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on fresh creation; after recreation it stays -1 so a
            // rotation doesn't restart the track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is also skipped for launches from a notification, which return to playback
        // that is already going on.
        autoPlayPending = savedInstanceState == null && ! fromNotification;

        // When the playlist manager is idle, an expandable list is requested from it and arrives
        // later through PlaylistManagerReceiver; a non-expandable list is built here from the
        // resource arrays and shown at once.
        if (! Audio564943_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio564943_track_types, R.array.Audio564943_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 0 ms while track info was showing or being fetched, and
                // one day (DateUtils.DAY_IN_MILLIS) otherwise.
                long maxAge = showingTrackInfo || restoringTrackInfo ?
                        0L :
                        DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else {
                // The key, expand mode and owner class match those used in expandPlaylist, so both
                // paths build the same playlist identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio564943/playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio564943_track_files,
                        R.array.Audio564943_track_titles,
                        R.array.Audio564943_track_descriptions,
                        R.array.Audio564943_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                updateList();
            }
        }
        else {
            // While the manager is busy, its result will come through the receiver registered in
            // onStart; only the flags are worked out here, and the spinner is started if it is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio564943_track_types, R.array.Audio564943_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio564943_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            
            // Rotation is one of 0, 1, 2, 3 as defined in Surface, but we 
            // don't care what the actual value is
            displayRotation = display.getRotation();
        }
        // -1 tells applyColors to read the colors from the toolbar theme; onToolbarSwatchReady may
        // later pass a real color.
        applyColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The track info dialog inflates trackInfoView, kept so onPrepareDialog can fill it.
     * Cancelling the progress dialog cancels the fetch and removes the dialog so the next request
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Audio564943.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio564943.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio564943.this.trackInfoLoader != null) {
                            Audio564943.this.trackInfoLoader.cancel(true);
                            Audio564943.this.trackInfoLoader = null;
                            Audio564943.this.pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }});
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item is kept only when needRefresh; a spinner requested while the item didn't
     * exist (progressPending) is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch so its callback doesn't fire after the activity is gone.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled here fall through to the superclass.
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.refresh) {
            saveListIndex();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
            handled = true;
        }
        else if (id == R.id.share) {
            // When the service has a track, the text is built from its title (unless it is the "no
            // track" text) and the shareable uri of its current item; otherwise the shown list's
            // current item is used, and the station name when both give nothing.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = nowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the screen leaves the foreground.
        saveListIndex();
        retaining = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, hiding the heading, line and text of
     * each empty section. For the progress dialog it starts the fetch that matches the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // An info dialog being prepared while showingTrackInfo is false, or before the view
        // exists, is left as it is.
        if (id == DIALOG_TRACK_INFO && (! showingTrackInfo || trackInfoView == null)) {
            return;
        }
        if (id == DIALOG_TRACK_INFO) {
            TextView titleText =
                (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(
                    trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                        getString(R.string.track_has_no_title) :
                        trackInfoTitle);
            }

            View artistHeading =
                trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText =
                (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText =
                (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText =
                (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
                (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText =
                (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable, after the text has
                    // been laid out and can scroll.
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, Audio564943.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            // With no pending item the progress dialog is removed in a posted runnable instead of
            // during preparation.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(Audio564943.DIALOG_GETTING_TRACK_INFO);
                        }});
                }
                return;
            }

            // Live items are fetched with TrackInfoFetcher unless their URL equals lastBadHtml, in
            // which case the dialog shows empty data straight away.
            if (item.source.isLive()) {
                if (isNewBadHtml(item.uri)) {
                    pendingItem = item;
                    TrackInfoFetcher fetcher = new TrackInfoFetcher(new TrackInfoLoader.Callback() {
                        @Override
                        public void onTrackInfo(TrackData trackData) {
                            showTrackInfo(item, trackData);
                        }});
                    trackInfoLoader = fetcher;
                    fetcher.execute(item.uri);
                }
                else {
                    showTrackInfo(item, TrackData.empty());
                }
            }
            else {
                pendingItem = item;
                TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
                    @Override
                    public void onTrackInfo(TrackData trackData) {
                        showTrackInfo(item, trackData);
                    }};
                // Assets use AssetTrackInfoTask on an asset file descriptor; any other non-live
                // item uses RemoteTrackInfoTask with its uri.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    trackInfoLoader = assetTask;
                    try {
                        String assetFile = item.uri;
                        // Asset items live under the playlist's folder when one is set, e.g.
                        // folder "music" with url "a.mp3" opens "music/a.mp3".
                        // The playlist may still be loading after a rotation
                        String path = (playlist != null) ? playlist.folder : null;
                        if (path != null && ! "".equals(path)) {
                            assetFile = path + "/" + assetFile;
                        }
                        // openFd throws IOException for a missing asset; the handler below then
                        // clears the fetch and shows the dialog with empty data.
                        assetTask.execute(getAssets().openFd(assetFile));
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoLoader = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackData.empty());
                                }});
                        }
                    }
                }
                else {
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                    trackInfoLoader = remoteTask;
                    remoteTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the handler's thread removes the progress dialog,
     * fills the trackInfo fields and shows the info dialog. Data is compared with
     * TrackData.empty() by identity; real data adds its name to the title and builds the online
     * status, listener counts and bitrate lines.
     */
    void showTrackInfo(final AudioItem item, final TrackData data) {
        trackInfoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(Audio564943.DIALOG_GETTING_TRACK_INFO);

                    String trackInfoShoutcastPart;
                    if (data != null && data != TrackData.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Audio564943.this.trackInfoTitle =
                            data.getName().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + data.getName() :
                                item.title;

                        trackInfoShoutcastPart =
                            Audio564943.this.getString(data.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                Audio564943.this.getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) +
                                lineSeparator +
                                Audio564943.this.getString(R.string.metadata_peak_listeners, data.peakListeners) + 
                                lineSeparator +
                                Audio564943.this.getString(R.string.metadata_max_listeners, data.maxListeners) +
                                lineSeparator +
                                Audio564943.this.getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    else {
                        Audio564943.this.trackInfoTitle = item.title;
                        trackInfoShoutcastPart = "";
                    }

                    Audio564943.this.trackInfoShoutcast = trackInfoShoutcastPart;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // the scroll starts at the top.
                    Audio564943.this.trackInfoArtist = "";
                    Audio564943.this.trackInfoAlbum = "";
                    Audio564943.this.trackInfoYear = "";
                    Audio564943.this.trackInfoDescription = item.description;
                    Audio564943.this.trackInfoScrollY = 0;
                    Audio564943.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }});
        }
    }

    /**
     * Checks, in order, external storage, the playlist, the row, a live source and (for ringtones)
     * phone capability, each with its own toast; only then does it send the item, folder and type
     * to SetRingtoneService.
     */
    private void setAsSound(int position, int type) {
        if (! isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                typeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                typeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (! isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.torvolix.gas.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.torvolix.gas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.torvolix.gas.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * A device with no TelephonyManager is treated as phone-capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager sound types have names; any other value throws
     * IllegalArgumentException.
     */
    private String typeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * The view is looked up on first use and cached in the field.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Checks the sub-menu entries that match the modes currentShuffleMode and currentRepeatMode
     * report.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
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
                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(id);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void updatePlayButtons(boolean activePlayer) {
        
        // The pause button shows only when playing and the service holds this list; otherwise the
        // play button does.
        boolean visible = (activePlayer && isCurrentPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the sound types passed by startSetRingtone; the pending
            // request is cleared after every result, granted or not.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen: a list the manager reports as EXPANDED is expanded again, and a
        // SAVED one is reloaded with a one-day maximum age.
        if ((playlistExpandable)) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio564943_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);

        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is open; otherwise the
        // stored field is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", progressPending);
        outBundle.putBoolean("NeedRefreshAction", needRefresh);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first is still pending.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0, the same extras this
            // screen uses for play requests.
            Intent intent = new Intent("com.torvolix.gas.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start, and onStop unregisters and nulls
        // it.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvolix.gas.broadcast.STATE_CHANGED");
            filter.addAction("com.torvolix.gas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torvolix.gas.broadcast.POSITION_CHANGED");
            filter.addAction("com.torvolix.gas.broadcast.TRACK_CHANGED");
            filter.addAction("com.torvolix.gas.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvolix.gas.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torvolix.gas.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torvolix.gas.Audio564943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torvolix.gas.Audio564943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torvolix.gas.Audio564943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torvolix.gas.Audio564943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torvolix.gas.Audio564943.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The seek bar is refreshed on every start; with the service not yet bound it shows the
        // idle state.
        updateSeekBar();
    }

    /**
     * The manager's current playlist is set before the SAVE intent starts, so the manager saves
     * this list.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
            "com.torvolix.gas.Audio564943.PlaylistManager.action.SAVE",
            null,
            this,
            Audio564943_PlaylistManager.class);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME",
            "Audio564943_playlist.json");

        Audio564943_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && ! Audio564943_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding also when only binding was pending keeps a late connection from arriving
            // after stop.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        
        // The cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefresh();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stops the blinking and leaves the time view visible, so a pause that ends on the hidden
     * phase doesn't leave it blank.
     */
    private void stopBlink() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as its item and long-click listener, and
     * afterwards only hands it the new list. It then restores the scroll position and runs the
     * auto-play check when the service is already bound.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio564943));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);            
            }
        }        
        this.restoreListIndex();

        // When the service isn't bound yet the flags stay set, and onServiceConnected runs the
        // same check later.
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped or is paused on another
            // list. It does not interrupt playback already running.
            if (this.autoPlayTrack >= 0) {
                
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                    this.playTrack(0);
                }
            }
            else {
                // With neither auto-play request set there is nothing to clear.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Selects the track and, if the adapter has an item there and the service is bound, gives the
     * service our list and asks it to play that index. Without a service only the selection moves.
     */
    private void playTrack(int trackIndex) {
        
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torvolix.gas.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            titleView = null;
            // The bind is repeated when the service is not yet connected, so the UI is refreshed
            // through onServiceConnected.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }
 
    /**
     * A named preferences file, so the modes stored here are shared by any code that opens the
     * same name.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.torvolix.gas.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * savedRepeatMode falls back to OFF when the key is missing, so it is non-null whenever the
     * preferences open; the list, the service and OFF are used only when they don't.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as currentRepeatMode: stored preference, then the shown list, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            return null;
        }
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            return null;
        }
    }

    /**
     * Uses the activity's own private preferences (getPreferences), separate from the shared mode
     * file.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the list's player state and
     * current track; nothing is written without a layout manager.
     */
    private void saveListIndex() {

        int newIndex = 0;
        if (this.layoutManager != null) {
            newIndex =
                this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (newIndex == RecyclerView.NO_POSITION) {
                newIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", newIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Two states: with no service or another list playing, the bar is disabled and reset to 0:00
     * and "no track"; otherwise it is enabled, its max and times come from the service and
     * progressUpdater is scheduled while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (this.audioService == null || ! isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {

                    seekBar.setMax(this.audioService.getDuration());

                    // The service title is written when no title view is cached yet or the shown
                    // text is missing or "no track", so other shown text, such as an error, is
                    // kept.
                    if (titleView == null || statusText == null || 
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    // Update seek bar position
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // setup seek bar change listeners
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True only with a bound service holding a list that isSamePlaylist reports as ours.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Hands the given playlist to the service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service's old list has current index 2 pointing at a.mp3 while the service
        // plays c.mp3; c.mp3 is searched in the new list first as an item, then by uri, and
        // selected if found; a -1 result leaves the new index untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureStore();

                if (! oldPlaylist.isSameAs(playlist)) {

                    // A service holding some other playlist keeps it; the method returns without
                    // calling setPlaylist.
                    if (! oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    if (oldTrackIndex == - 1 ||
                        ! AudioItem.isSameItem(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {

                        // The current index is invalid or points at another
                        // track. Look up the playing item in the new playlist.

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldTrackIndex =
                                    newPlaylist.indexOf(currentItem);
                            if (oldTrackIndex == - 1) {
                                oldTrackIndex =
                                        newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            oldTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // The new list takes the service's playback state so rows show the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only for a non-empty path whose resolved cache file exists; false whenever the cache
     * service is unbound.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null &&
            path != null &&
            path.length() > 0 &&
            new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Returns audio_event.
     */
    private static String eventName() {
        return "Audio" .toLowerCase() + "_event";
    }

    /**
     * Registers a placeholder playlist with the manager (key, automatic expansion and current
     * modes), then asks it to expand from the resource arrays and save the result.
     * PLAYLIST_EXPANDED or ERROR later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.torvolix.gas.Audio564943.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio564943_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio564943/playlist_7";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio564943_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio564943_track_files);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio564943_track_titles);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio564943_track_descriptions);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio564943_track_types);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME",
            "Audio564943_playlist.json");
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int primaryDark) {
        // -1 means no toolbar color; the control bar background is changed only for a real color.
        if (colorPrimary != -1) {
            this.toolbarColor = colorPrimary;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(primaryDark);
    }

    /**
     * A themeColor of -1 means resolve the active color from the toolbar theme; the inactive color
     * starts as the active one and is blended when the theme resolves. The shuffle and repeat
     * icons get the inactive color; updateShuffleIcon and updateRepeatIcon tint them again by
     * mode.
     */
    private void applyColors(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getContextColor(
                    ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = themeColor;
            }
        }
        else {
            this.activeColor = themeColor;
        }
        
        this.inactiveColor = this.activeColor;

        int themeId = ThemeUtils.resolveAttr(this,
            R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.blendColor(
                ThemeUtils.getThemedContext(this, themeId),
                this.activeColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
 
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }

        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
 
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
 
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the title view can't be found, so the bundle and the stop
     * checks see the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * With no refresh item yet, only progressPending is set, and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * True for a non-null URL different from lastBadHtml; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        String bad = lastBadHtml;
        return url != null && (bad == null || ! url.equals(bad));
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending request and, on OK, opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int requestType, int position) {
        this.pendingRequestType = requestType;
        this.pendingPosition = position;
        
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torvolix.gas"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }},
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingPosition = -1;
                    }});
    }

    /**
     * Before Android M apps may write system settings without asking, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }
}
