/*
 * Runs one audio list screen: it shows a playlist in a RecyclerView, sends play, pause, stop,
 * previous and next to a bound AudioService as Intents, and offers per-track long-press actions
 * for sound settings, sharing, caching and track info. The list is either built directly from
 * resource arrays or loaded and expanded by Audio564897_PlaylistManager. The manager's broadcasts
 * reach PlaylistManagerReceiver, which merges the result with the service's list and refreshes the
 * adapter. onStart binds the audio and cache services and registers three local receivers, and
 * onStop undoes each of these steps. Most handlers, the inner receivers included, read or replace
 * the shared playlist, audioService and audioCacheService fields.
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

/**
 * Acts as the click listener for the player buttons and as the adapter's item-click and long-click
 * callback. The adapter passes a playlist position to onItemClick and addTrackContextMenu, and
 * those positions travel on as menu item ids and service extras.
 */
public class Audio564897 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

    /*
     * Static fields
     */
    private static boolean playerReady = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached under the given style name.
     */
    private static AndromoActivity.NavHelper navigationHelper = new AndromoActivity.NavHelper();

    /*
     * Fields
     */
    int stationIndex = -1;
    /**
     * Stored by onToolbarSwatchReady only when the swatch colour is not -1; the player-controls
     * background is painted with it at the same time.
     */
    private int toolbarColor;
    /**
     * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1 when nothing
     * is pending. It is set together with pendingTrackIndex before any permission prompt, so that
     * onActivityResult and onRequestPermissionsResult know what to apply. It is reset to -1 once
     * the request is granted and handled, refused, or cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position paired with pendingRequestCode. Both are -1 together when idle, and
     * onActivityResult acts only when both are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills its rows
     * from the trackInfo fields, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved on recreation and reapplied by
     * onPrepareDialog, and showTrackInfo resets it to 0 so that new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the dialog's data. fillTrackInfo sets them, onSaveInstanceState
     * and onCreate carry them across recreation, and onPrepareDialog hides any row whose string is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status (online state, listeners, bitrate) built by fillTrackInfo; it is
     * empty when the track has no such metadata.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text passed to setTrackTitle, even when the title view was missing. Several paths
     * compare it with the no_track string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It stays null until binding completes,
     * so the controls check it before sending any Intent.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * The three receiver fields double as registration markers: onStart registers only while a
     * field is null, and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track whose info is being fetched. A non-null value means a fetch is in progress; it is
     * saved as a Parcelable so that onCreate can tell a fetch was running before recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once a
     * playlist and the service are both available, either in refreshAdapter or in
     * onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * Index taken from the launching intent's AutoPlayTrack extra, only when there is no saved
     * state, so that recreation does not replay. -1 means none; it is reset to -1 after one
     * attempt.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService audioCacheService;
    private CacheOperation cacheOperation;
    /**
     * These switches gate the matching context-menu entries and their handlers. With all of them
     * true here, every entry is offered, and the ringtone entry additionally needs
     * isPhoneAvailable.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action: when true it is pinned with an icon, when false it is
     * removed from the options menu.
     */
    private boolean shareOptionEnabled = true;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand, rather
     * than one built in place. It decides whether onCreate loads, onRestart reloads and onStop
     * saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Only written in this class: onRetainCustomNonConfigurationInstance sets it and onPause
     * clears it.
     */
    private boolean retainingInstance;
    /**
     * Refresh action found by onCreateOptionsMenu. It is null before the menu exists or when
     * refresh is not offered, and then startRefreshAnimation defers through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu starts
     * it later. It is also saved across recreation so that a running expansion keeps its spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable lists
     * and saved across recreation.
     */
    private boolean needRefresh;
    private int displayRotation = -1;
    /**
     * Uri compared by isNewHtml. A live track whose uri equals it skips the stream fetch and shows
     * empty metadata instead. The value is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is shown. Its OK and cancel handlers clear it, and onPrepareDialog fills
     * nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Currently running info fetch. It is cancelled by the progress dialog's cancel handler and by
     * onDestroy, and cleared by showTrackInfo or after a failed asset open.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * This screen's list. It can be replaced by the service's own instance on connect, or by a
     * list the manager loaded or expanded, so the adapter must be given the new object each time.
     */
    private Playlist playlist;

    /**
     * Looked up again on each updatePlaybackUi and nulled in onStop. Until the next
     * updatePlaybackUi, receiver and runnable updates skip the seek bar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled in onStop and playTrackAt. updatePlaybackUi treats a null view as permission to set
     * the service title, and setTrackTitle looks it up again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, whose text is replaced on each call.
     */
    private Toast toast = null;

    /**
     * In-process broadcasts only; every receiver in this class is registered through it.
     */
    private LocalBroadcastManager broadcastManager;
    private Audio564897.CacheSyncTask cacheSyncTask;
    /**
     * Created while the activity is being constructed, so runnables posted to it run on that same
     * thread, the one that shows the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Used by saveListPosition and restoreListPosition to store and reapply the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Starting value for both colours until applyThemeColors runs at the end of onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding is set when bindService is called, and serviceBound once onServiceConnected
     * runs. onStart binds only when both are false, and onStop unbinds when either is true, so a
     * bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /*
     * Public methods
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void addTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item;

        // An invalid index or a missing playlist leaves the menu empty, with no header.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 leads to dialog 3, which starts the info fetch.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with a telephony radio; notification and alarm
        // sounds have no such check.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /*
     * Protected/package methods
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564897_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case 50:
                if (canWriteSettings()) {
                    // The storage-permission step runs only if the pending pair still describes a
                    // request.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Without the grant, the pending request is dropped, so a later permission
                    // result cannot apply it.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id;

        if (view == null) {
            return;
        }
        id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this list and startIndex 0 before the play Intent. The
                // TRACK_INDEX extra then picks the playlist's current index, or 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                               audioService.getClass());
                intent.putExtra("com.torvolix.gas.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex(): 0);
                intent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE",
                                0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, the service changes track. Otherwise only the
            // local cursor moves, and the list is redrawn to show the new current row.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceSource.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes and shows a toast naming the new one.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // at each step.
            switch (getRepeatMode()) {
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
    public boolean onContextItemSelected(MenuItem item) {
        int id;
        Intent intent;
        AudioItem track;
        PendingIntent actionIntent;
        int group;

        id = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        group = item.getGroupId();
        switch (group) {
            case 1:
                // Groups 1 to 3 share one flow. With write-settings access, the storage-permission
                // step runs next; otherwise the system screen is requested first, and the pending
                // pair remembers what to apply afterwards.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        // Shares the formatted track text as plain text, falling back to the
                        // station name when that text is empty.
                        track = playlist.getItem(id);
                        if (track != null) {
                            String share = buildTrackText(track);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, share);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    track = playlist.getItem(id);
                    // Downloads and then plays. A PLAY Intent for this index carries the playlist
                    // id, the manager prefix, an optional title, and a PendingIntent that reloads
                    // the saved playlist file. The Intent is wrapped in a PendingIntent and given
                    // to the cache service as the action to use after downloading. Live or
                    // non-downloadable tracks are skipped silently.
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        // Separate request codes from IdGenerator keep these PendingIntents from
                        // matching earlier ones; with flags 0, a matching earlier one would be
                        // reused.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        intent = new Intent("com.torvolix.gas.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.torvolix.gas.extra.TRACK_INDEX", id);
                        intent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.torvolix.gas.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.torvolix.gas.extra.PLAYLIST_MANAGER_PREFIX", Audio564897_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.torvolix.gas.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio564897_PlaylistManager.createLoadIntent(this, "Audio564897_playlist.json");
                        intent.putExtra("com.torvolix.gas.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        actionIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (actionIntent != null) {
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD Intent carries the same uri, the autoplay flag and the
                            // action.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, actionIntent);
                            } else {
                                intent = new Intent("com.torvolix.gas.AudioCache.action.DOWNLOAD", null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.torvolix.gas.extra.FROM_URI", track.uri);
                                intent.putExtra("com.torvolix.gas.extra.AUTOPLAY", true);
                                intent.putExtra("com.torvolix.gas.extra.AUTOPLAY_INTENT", actionIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    track = playlist.getItem(id);
                    // Download only, with autoplay off. As in group 11, live and non-downloadable
                    // tracks are ignored.
                    if (track != null && track.isDownloadable() && !track.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            intent = new Intent("com.torvolix.gas.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.torvolix.gas.extra.FROM_URI",
                                            track.uri);
                            intent.putExtra("com.torvolix.gas.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel works only with a bound cache service; there is no Intent fallback,
                // unlike download and delete.
                if (playlist != null && audioCacheService != null) {
                    track = playlist.getItem(id);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause is sent only when the service holds this list and the row is its current
                // track, so acting on another row never pauses the one playing.
                if (audioService != null && playlist != null) {
                    boolean canPause = playlist.isSamePlaylist(audioService.getPlaylist())
                                       && playlist.isCurrentIndex(id);
                    if (canPause) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist())
                                      && playlist.isCurrentIndex(id);
                    if (canStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Rewinds the row. If it is the service's current track, the service seeks to 0
                // and the cached progress is zeroed. Any other row only has its stored progress
                // zeroed, which needs the cache service. The list is redrawn only if something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean canPause = playlist.isSamePlaylist(audioService.getPlaylist())
                                       && playlist.isCurrentIndex(id);
                    boolean refresh = false;

                    if (canPause) {
                        refresh = true;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Removes the row's cached file, through the bound service or a DELETE Intent.
                if (playlist != null) {
                    track = playlist.getItem(id);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(track.uri);
                        } else {
                            intent = new Intent("com.torvolix.gas.AudioCache.action.DELETE", null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.torvolix.gas.extra.FROM_URI",
                                            track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 6:
                // Stores the track and then shows dialog 3, whose onPrepareDialog reads
                // pendingTrackItem to choose and start the fetch.
                if (playlist != null) {
                    track = playlist.getItem(id);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio564897_activity_title);
        // The controls stub is inflated before the button lookups below, so that buttons from the
        // controls layout can be found.
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout root's own id, instead of giving it the stub's id.
            playerControlsStub.setInflatedId(ViewStub.NO_ID);
            View playerControls = playerControlsStub.inflate();
            if (playerControls == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView: it is used here without a null check, and so
        // are the later adapter calls. Fixed size tells it that adapter changes do not alter its
        // own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks stationIndex as not yet set. It is later passed to StationNames.getStationName
        // when building the fallback share text.
        if (stationIndex == -1) {
            stationIndex = StationNames.getStationIndex(this);
        }
        boolean running = false;
        // Restored dialog state. running becomes true if the info dialog was open or a fetch was
        // pending, and that choice feeds the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            running = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                running = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Check if invoked from a notification
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only when there is no saved state, so a rotation does not
            // start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a first launch from the launcher gives true; a launch with
        // fromNotification=true, or any recreation, gives false.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);
        // While the manager is still loading (for instance, a load started before a rotation), no
        // new load is started; the broadcast will deliver the list.
        if (!Audio564897_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio564897_track_types, R.array.Audio564897_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A one-day maximum age for the saved list file. 0 is passed instead when the
                // track-info dialog was open, or its data was being fetched, before recreation.
                loadPlaylist((!showingTrackInfo && !running) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built synchronously from the resource arrays with the stored
                // shuffle and repeat modes, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio564897/playlist_4";
                Playlist.PlaylistExpander resourceExpander =
                    expander.withResources(this, R.array.Audio564897_track_files, R.array.Audio564897_track_titles,
                                           R.array.Audio564897_track_descriptions, R.array.Audio564897_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // After recreation, playlistExpandable and needRefresh come from the Bundle, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio564897_track_types, R.array.Audio564897_track_files);
                needRefresh = playlistExpandable;
            }
            // Restores the spinner for an expansion that is still running.
            if (Audio564897_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initial colours come from the toolbar theme; onToolbarSwatchReady may recolour later
        // with a swatch colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the track.
                        // removeDialog discards the cached instance, so the next showDialog(3)
                        // builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int button) {
                               // Clearing the flag keeps onSaveInstanceState from recording the
                               // dialog as open and makes onPrepareDialog skip filling.
                               showingTrackInfo = false;
                           }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                               showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed starts now that refreshMenuItem is known.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;
        boolean handled = false;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // Saves the scroll position before expandPlaylist replaces the list, so
                // refreshAdapter can scroll back.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers what the service is playing: "listening to" plus the title,
                // unless that title is the no_track placeholder, then the uri if the track is
                // shareable. Example: title Song A with a shareable uri a.mp3 gives the
                // listening_to text for Song A, a space, then a.mp3. Without a service track, the
                // playlist's current item is used; if the text is still empty, the station name.
                String share = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            share = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (share.length() > 0) {
                            share = share + " ";
                        }
                        share = share + track.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        share = buildTrackText(playlist.getCurrentItem());
                    }
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, share);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ScrollView scrollView;
        View heading;
        TextView text;
        View line;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is flagged as shown and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                 trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional section shows or hides its heading, divider line and text
                // together. A null or empty value hides all three.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                    return;
                }
                // Reached only when a description was shown, because the branches above return
                // otherwise. The saved offset is applied in a posted runnable, after layout has
                // run.
                scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run () {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;
            case 3:
                // Chooses a route by track kind. A live stream is fetched unless its uri equals
                // lastBadHtml, in which case empty data is shown at once. An asset is opened from
                // the app's assets. Any other track is fetched by uri. Each route keeps the task
                // in trackInfoTask so that cancel and onDestroy can stop it.
                AudioItem track = pendingTrackItem;
                if (track != null) {
                    if (track.source.isLive()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrackItem = track;
                            TrackResolveListener resolveListener = new TrackResolveListener(this, track);
                            TrackInfoFetcher streamTask = new TrackInfoFetcher(resolveListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, TrackData.empty());
                        }
                        break;
                    }
                    pendingTrackItem = track;
                    TrackInfoCallback callback = new TrackInfoCallback(this, track);
                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Example: playlist folder music with track uri a.mp3 opens the asset
                            // music/a.mp3; with no folder, the uri is opened as given.
                            String filename = track.uri;
                            // The playlist may still be loading after a rotation
                            String folderName = (playlist != null) ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }
                            AssetFileDescriptor fd =
                                getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // PrepareTrackRunnable is posted for the track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new PrepareTrackRunnable(this, track));
                            }
                            break;
                        }
                    } else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{track.uri});
                    }
                } else if (handler != null) {
                    handler.post(new TrackInfoFailedRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem topItem;
        SubMenu submenu;
        MenuItem item;
        int which;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        topItem = menu.findItem(R.id.shuffle_mode);
        if (topItem != null) {
            submenu = topItem.getSubMenu();
            if (submenu != null) {
                // Set the check button on the submenu
                shuffleMode = getShuffleMode();
                which = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(which);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        topItem = menu.findItem(R.id.repeat_mode);
        if (topItem != null) {
            submenu = topItem.getSubMenu();
            if (submenu != null) {
                // Set the check button on the submenu
                repeatMode = getRepeatMode();
                // OFF is the default check, also used for any mode besides ALL_TRACKS and
                // ONE_TRACK.
                which = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        which = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        which = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(which);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are brought up to date on return from the background. An expanded
        // list is rebuilt again; a saved one is reloaded with the one-day maximum
        // age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio564897_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is true only from here, which runs during configuration-change teardown
        // after onPause, until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int position;

        // The track is stored only when a fetch is pending; onCreate then reads null and knows no
        // fetch was running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                position = scrollView.getScrollY();
                trackInfoScrollY = position;
                outState.putInt("TrackInfoScrollY", position);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter;

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.torvolix.gas.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.torvolix.gas.broadcast.STATE_CHANGED");
            filter.addAction("com.torvolix.gas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torvolix.gas.broadcast.POSITION_CHANGED");
            filter.addAction("com.torvolix.gas.broadcast.TRACK_CHANGED");
            filter.addAction("com.torvolix.gas.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each filter lists every action its receiver compares in onReceive.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.torvolix.gas.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torvolix.gas.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.torvolix.gas.Audio564897.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torvolix.gas.Audio564897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torvolix.gas.Audio564897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torvolix.gas.Audio564897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torvolix.gas.Audio564897.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only while the manager is neither saving nor expanding, so a running
        // save or expansion is not overwritten.
        if (playlistExpandable) {
            if (!Audio564897_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }
        // Cancelled so the sync loop stops between items; onPostExecute checks isCancelled as
        // well.
        if (cacheSyncTask !=null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so that the next update looks the views up again; updatePlaybackUi also treats a
        // null titleView as a cue to set the title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A foregroundColor of -1 makes applyThemeColors fall back to colours from the theme.
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * Private methods
     */
    private void applyRingtone(int index, int type) {
        AudioItem track;
        Intent intent;

        // The checks run in order: external storage mounted, playlist present, index valid, track
        // not live, and for TYPE_RINGTONE a telephony radio. The first failure shows a toast
        // naming the sound type; if all pass, SetRingtoneService receives the item, the playlist
        // folder and the type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (track == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            } else if (track.source.isLive()) {
                Toast.makeText(this,
                               getString(R.string.unable_to_set_live_stream,
                                         getRingtoneTypeName(type)),
                               Toast.LENGTH_LONG).show();
            } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                               R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
            } else {
                intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.torvolix.gas.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.torvolix.gas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.torvolix.gas.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String buildTrackText(AudioItem track) {
        // Builds "listening to" text from the title and any album, artist and year, in that order,
        // inside parentheses. The uri is appended when the track is shareable. Example: title
        // Song, album LP, artist Band and no year gives Song (LP, Band). With no title the uri
        // alone is used. The result is always passed through listening_to.
        String delimiter;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String trackText = "";
        String output;

        if (track != null) {
            output = track.title;
            hasAlbum = false;
            hasArtist = false;
            hasYear = false;
            if (output != null && output.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // When none of the three extras is present, the title is used bare, with no
                // parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = output + " (";
                    if (hasAlbum) {
                        trackText = trackText + album;
                        if (hasArtist) {
                            trackText = trackText + ", " + artist;
                        }
                        if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText = trackText + artist;
                        if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (hasYear) {
                        trackText = trackText + year;
                    }
                    trackText = trackText + ")";
                } else {
                    trackText = output;
                }
                if (track.isShareable()) {
                    // The title is non-empty in this branch, so the uri is always joined with a
                    // single space here.
                    if (trackText.length() > 0) {
                        delimiter = " ";
                    } else {
                        delimiter = "";
                    }
                    trackText = trackText + delimiter + track.uri;
                }
            } else {
                output = track.uri;
                if (output != null && output.length() > 0) {
                    trackText = track.uri;
                }
            }
        }
        trackText = getString(R.string.listening_to, trackText);
        return trackText;
    }

    private boolean canWriteSettings() {
        // Before API level 23 (M), writing system settings is granted at install, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void setRingtoneWithPermission(int permissionRequest, int trackIndex) {
        // Second step of the sound flow, after write-settings access. The pair is recorded first,
        // because the grant may arrive later in onRequestPermissionsResult, using
        // pendingRequestCode as the request code.
        pendingRequestCode = permissionRequest;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request waits for the user to press OK;
            // any other button or a cancel drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio564897.this,
                                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                      pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  permissionRequest);
            }
        } else {
            // The storage permission is already granted, so the sound is applied at once and the
            // pending pair is cleared.
            switch (permissionRequest) {
                case 1:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applyRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        // Sends the user to the system write-settings screen for this package. The return is
        // handled in onActivityResult as request 50, which rechecks the grant and continues with
        // the stored pair.
        pendingRequestCode = permissionRequest;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    Intent intent;
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The uri names this app's package, so the settings screen opens on
                            // its own entry.
                            intent.setData(Uri.parse("package:com.torvolix.gas"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by button id; a cancel by Back
        // or by touching outside goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is reported and
        // the service holds this list.
        boolean showPause = false;
        int visibility;

        if (playing) {
            showPause = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    private void updatePlaybackUi() {
        // With no service, or with another list in the service, everything is reset to 0:00 and
        // the no_track title. Otherwise the seek bar gets the track's duration and position, a
        // one-second poll starts if the track is playing, and a fresh seek listener is attached on
        // every call.
        String status = "0:00";
        int position;
        int duration;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText(status);
                setTotalTimeText(status);
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the current one only when no view is cached, no title
                // is set, or the placeholder is showing, so a text already set from a now-playing
                // broadcast stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }
                position = audioService.getPosition();
                // A position of -1 leaves the bar at 0 and the time at 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    status = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(status);
                duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // progressRunnable posts itself again each second while the service reports
                    // playing.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user seek, so the programmatic setProgress calls from the
                    // poll and the broadcasts do not send seeks back. The time label follows the
                    // drag even when the service holds another list.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                public void onStartTrackingTouch(SeekBar bar) {
                }
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isNewHtml(String html) {
        // True for any non-null uri that differs from lastBadHtml.
        return (html != null && !html.equals(lastBadHtml));
    }

    private void startRefreshAnimation() {
        // Swaps the refresh item for a progress view, or, when the menu does not exist yet,
        // records the request for onCreateOptionsMenu.
        boolean delayed = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            delayed = true;
        }
        startProgressWhenReady = delayed;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private static String getEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. loadSavedRepeatMode returns a mode whenever preferences
        // exist, defaulting to OFF, so the playlist and service fallbacks apply only if
        // getAppPrefs returns null.
        Playlist.RepeatMode mode;

        mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is pushed to the service and the local list, the indicator is redrawn, and the
        // mode's name is committed to preferences for later launches.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save user setting
        SharedPreferences pref = getAppPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        String value;

        SharedPreferences pref = getAppPrefs();
        if (pref != null) {
            value = pref.getString("REPEAT_MODE",
                                   Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and any other mode use the plain repeat icon in the secondary colour, ALL_TRACKS
        // uses the plain icon in the primary colour, and ONE_TRACK uses the repeat-one icon in the
        // primary colour.
        ImageView indicator;

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are not shown.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getAppPrefs() {
        // One private preference file holds the REPEAT_MODE and PLAYLIST_MODE keys. The list
        // position uses getPreferences instead, which is a separate file for this activity.
        return getSharedPreferences("com.torvolix.gas.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored preference, defaulting to SEQUENTIAL, is used
        // before the playlist or service value.
        Playlist.ShuffleMode mode;

        mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Both the local list and the service's list get the new mode. The service's list is
        // shuffled only when it is not equivalent to the local list, which has just been shuffled
        // above.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ||
                    !current.isEquivalentTo(playlist)) {
                    current.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Save user setting
        SharedPreferences pref = getAppPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                                 mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String value;

        SharedPreferences pref = getAppPrefs();
        if (pref != null) {
            value = pref.getString("PLAYLIST_MODE",
                                   Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current icon and recolours it with the primary colour; the other modes
        // set the shuffle icon in the secondary colour.
        ImageButton indicator;

        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this same playlist, whatever its playback state; callers
        // use it to ask whether the service is working on this screen's list.
        return audioService != null && playlist != null
               && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        // Mounted means readable and writable external storage; applyRingtone requires it.
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    private void setTotalTimeText(String time) {
        // Looked up lazily and then cached; the field is never reset, unlike titleView.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void startTimeBlink() {
        // Starts the blink runnable, which toggles the current-time label on each tick.
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stops the blinker and makes the time visible again.
     */
    private void resetTimeBlink() {
        // Stops blinking only when the time label is known, and leaves the label visible.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void expandPlaylist() {
        // Parks a template list carrying the stored modes and this class name in the manager's
        // static slot. It then sends EXPAND with the resource-array ids and the file name, asking
        // the manager to save after expanding. The result arrives as PLAYLIST_EXPANDED, and the
        // spinner runs until then or until ERROR_EXPANDING.
        Intent intent;

        intent = new Intent("com.torvolix.gas.Audio564897.PlaylistManager.action.EXPAND", null,
                            getApplicationContext(), Audio564897_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio564897/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio564897_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio564897_track_files);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio564897_track_titles);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio564897_track_descriptions);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio564897_track_types);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME",
                        "Audio564897_playlist.json");
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        // Creates the adapter once and afterwards only swaps its list, so the view keeps its
        // adapter. It then scrolls to the stored position and runs any pending auto-play.
        RecyclerView.Adapter adapter;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                                                         this, playlist, R.layout.audio_list_row_audio564897));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        restoreListPosition();
        boolean isSamePlaylist;
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack from the launching intent takes precedence over the
            // first-launch default of track 0. Either one plays only while the service is
            // stopped, or while it is paused on some other playlist, so a running session on
            // this list is not restarted.
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Reached only with a bound service. Without one, both flags survive until
            // onServiceConnected, which makes the same check.
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // Without a stored value the list scrolls to row 0.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int position = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row, 0 when none is fully visible, together with the
        // playlist's player state and current index, in this activity's preference file.
        int position;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long expiresMillisecs) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand. The age limit is passed along with the request.
        Intent intent = new Intent("com.torvolix.gas.Audio564897.PlaylistManager.action.LOAD", null, this,
                                   Audio564897_PlaylistManager.class);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME", "Audio564897_playlist.json");
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresMillisecs);
        startService(intent);
    }

    private void savePlaylistState() {
        // The list reaches the manager through its static slot, not through the Intent, so the
        // slot must be set before startService.
        Intent intent = new Intent("com.torvolix.gas.Audio564897.PlaylistManager.action.SAVE", null, this,
                                   Audio564897_PlaylistManager.class);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME", "Audio564897_playlist.json");
        Audio564897_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetSeekBar() {
        // Used when playback stops: the bar goes back to 0 and the time to 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so later comparisons still
        // see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private boolean isPhoneAvailable() {
        // A null TelephonyManager counts as available; only an explicit PHONE_TYPE_NONE means no
        // phone.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private void playTrackAt(int index) {
        // Moves the local cursor to index, then takes the track from the adapter. Nothing plays
        // unless both the adapter item and the service exist. The service gets this list,
        // startIndex 0 and autoplay off before the PLAY Intent. recyclerView must already be set.
        AudioItem track;

        track = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent =
                new Intent(audioService.getPlayAction(), null, this,
                           audioService.getClass());
            intent.putExtra("com.torvolix.gas.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view lets updatePlaybackUi set the new track's title.
            titleView = null;
            // A play Intent started before binding is complete also triggers a bind; otherwise the
            // UI is redrawn at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    void showTrackInfo(AudioItem item, TrackData metadata) {
        // Clears the fetch state immediately, then posts the dialog work to handler. The posted
        // work removes the progress dialog, fills the fields, scrolls to the top and shows dialog
        // 2.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // Scroll to top
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackData shoutcast) {
        // Stream data counts only when it is not the TrackData.empty() instance, compared by
        // identity. The title then gets the stream name after two line breaks, and the status text
        // lists the online state, listener counts and bitrate, one per line. Artist, album and
        // year are always cleared, so those rows stay hidden.
        String status;
        String statusSep;

        if (shoutcast != null && shoutcast != TrackData.empty()) {
            statusSep = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            String name = shoutcast.getName();
            if (name.length() > 0) {
                trackInfoTitle += statusSep + statusSep + name;
            }
            status = getString((shoutcast.online != 0) ?
                               R.string.metadata_status_online :
                               R.string.metadata_status_offline);
            trackInfoShoutcast = status + statusSep +
             getString(R.string.metadata_current_listeners,
                       shoutcast.currentListeners, shoutcast.uniqueListeners) +
                statusSep +
                getString(R.string.metadata_peak_listeners,
                          shoutcast.peakListeners) +
                statusSep +
                getString(R.string.metadata_max_listeners,
                          shoutcast.maxListeners) +
                statusSep +
                getString(R.string.metadata_bitrate,
                          shoutcast.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void mergePlaylist(Playlist playlist) {
        // The parameter shadows the field: this.playlist is the list shown now, and playlist is
        // the new one. If the service holds a different list that is also not the same playlist,
        // the method returns and the service keeps its own. Otherwise the service's current track
        // is located in the new list and handed over together with the player state.
        Playlist current;
        int index;
        AudioItem currentItem;

        if (audioService != null && playlist != null) {
            current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureStore();
                if (!current.isSameAs(this.playlist)) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }
                    index = current.getCurrentIndex();
                    // Check to see if updated playlist uses same URLs
                    if (index == -1 ||
                        !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem())) {
                        // Try to determine position by finding the matching URL in new list
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Compare items
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                // Compare paths only
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private void applyThemeColors(int color) {
        // -1 takes the primary colour from the toolbar theme; any other value is used as given.
        // The secondary colour is the primary blended through the theme when one resolves. Play,
        // pause, previous, next and the times use primary; shuffle and repeat use secondary.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getContextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        this.secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.blendColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback broadcasts, but only while the service holds this list, so events from
         * another player leave this screen alone. A state change also redraws the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore this call if a different player is running
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.torvolix.gas.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.torvolix.gas.extra.STATE");
                intent.getIntExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // Stopped clears a real title but leaves the no_track placeholder in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torvolix.gas.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torvolix.gas.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.torvolix.gas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText;
                trackText = intent.getStringExtra("com.torvolix.gas.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the service is stopped, any non-empty
                // text is replaced by an empty title unless the placeholder is showing.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                }
                setTrackTitle(trackText);
            } else if ("com.torvolix.gas.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torvolix.gas.broadcast.ERROR".equals(action)) {
                String message;
                message = intent.getStringExtra("com.torvolix.gas.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvolix.gas.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torvolix.gas.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's list, apply the stored modes, merge with
         * the service, refresh the adapter and the indicators, and hand the list over when the
         * service held the old one. LOADED also saves the merged list and redraws the controls.
         * NOT_LOADED triggers an expansion, and ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvolix.gas.Audio564897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced. It is true also when the
                // service holds no list, and false when there is no service.
                boolean isSamePlaylist = true;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                if (audioService == null) {
                    isSamePlaylist = false;
                } else {
                    Playlist current = audioService.getPlaylist();
                    if (current != null && !current.isSamePlaylist(playlist)) {
                        isSamePlaylist = false;
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio564897_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes overwrite whatever the loaded file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio564897.this.mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the merged playlist
                    savePlaylistState();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.torvolix.gas.Audio564897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.torvolix.gas.Audio564897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean isSamePlaylist = true;
                if (audioService == null) {
                    isSamePlaylist = false;
                } else {
                    Playlist current = audioService.getPlaylist();
                    if (current != null && !current.isSamePlaylist(playlist)) {
                        isSamePlaylist = false;
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio564897_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio564897.this.mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.torvolix.gas.Audio564897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torvolix.gas.Audio564897.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.torvolix.gas.PlaylistManager.extra.STATUS");
                if (error == null) {
                    return;
                }
                // valueOf throws IllegalArgumentException if the status text is not a
                // PlaylistStatus constant name.
                PlaylistStatus status = PlaylistStatus.valueOf(error);
                switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * On connect, the screen is drawn first, then the lists are linked. A missing or empty service
     * list is given this one. If the service holds the same playlist, this activity adopts the
     * service's instance and gives it to the adapter, so both share one object. Pending auto-play
     * then runs with the same stopped/paused check as in refreshAdapter.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder localBinder = (ServiceBinder) binder;
            audioService = (AudioService) localBinder.service.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Link service's playlist with this one
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // A service with no list or an empty one receives this list with autoplay off.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(current)) {
                    // A service holding the same playlist keeps its instance; this screen and the
                    // adapter switch to it, so both act on one object.
                    playlist = current;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter)adapter).setPlaylist(current);
                    }
                }
                // As in refreshAdapter, a paused session of this playlist or any playing one is
                // not restarted.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both markers are cleared here whether or not playback was allowed, so auto-play
                // is tried at most once.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (autoPlayAllowed) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Sets the cache service's current file, merges this screen's own cache file into it, and
        // then starts a CacheSyncTask to reconcile the list's cache states.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder localBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) localBinder.service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio564897_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio564897.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache service reference is kept; only the bound flag and the pending operation
            // are cleared.
            cacheBound = false;
            cacheOperation = null;
        }
    };

    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean timeBlinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkTask timeBlinker = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label between visible and invisible. The Paused
            // state calls startTimeBlink; Preparing, Playing and Stopped call resetTimeBlink.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        // Polls the service position into the seek bar and time label, and posts itself again only
        // while the service reports playing. A position of -1 shows 0:00, and SeekBar clamps the
        // progress.
        @Override
        public void run() {
            int progress;
            String time;

            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    time = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(progress);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Runs off the main thread and brings cache entries in line with the files and with playback.
     * It returns a Boolean telling whether anything changed, and onPostExecute redraws the list
     * only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio564897 activity;

        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isChanged = false;
            boolean startDownload;

            // With no list or no cache service, the task reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return isChanged;
            }
            boolean isWifi = NetworkUtils.isWifiConnected();
            boolean mobileConnected = NetworkUtils.isMobileConnected();
            AudioItem currentTrack = null;

            // Check for the currently playing track
            if (activity.audioService != null) {
                boolean isSamePlaylist =
                    activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                if (isSamePlaylist) {
                    currentTrack = activity.audioService.getCurrentItem();
                } else {
                    // Different player is running
                    currentTrack = AudioItem.empty();
                }
                // Loop through playlist checking to see which tracks are cached
                int size = activity.playlist.size();
                // The loop stops early when the task is cancelled, for example by onStop.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    boolean isCurrentTrack = item.matches(currentTrack);
                    if (activity.audioCacheService.isItemDownloaded(url)) {
                        CacheItem cacheItem =
                            activity.audioCacheService.getCacheItem(url);
                        // A flagged download loses its flag when there is no Wi-Fi or its file is
                        // missing. An unflagged DOWNLOADED entry is reset to NONE in that case,
                        // and is flagged otherwise.
                        if (cacheItem.flagged) {
                            if (!isWifi ||
                                activity.audioCacheService == null ||
                                cacheItem.filename == null ||
                                cacheItem.filename.length() <= 0 ||
                                !(new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists())) {
                                activity.audioCacheService.setItemFlag(url, false);
                                isChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                            if (!isWifi ||
                                activity.audioCacheService == null ||
                                cacheItem.filename == null ||
                                cacheItem.filename.length() <= 0 ||
                                !(new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists())) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                            } else {
                                activity.audioCacheService.setItemFlag(url, true);
                            }
                            isChanged = true;
                        }
                        CacheItem.Status cacheStatus = cacheItem.state;
                        // Queued items start downloading once a mobile connection is up, unless they
                        // are live or cannot be downloaded.
                        if (mobileConnected && cacheStatus == CacheItem.Status.QUEUED) {
                            startDownload = item.isDownloadable() && !item.source.isLive();
                            if (startDownload) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if ((cacheStatus == CacheItem.Status.PLAYING) || (cacheStatus == CacheItem.Status.STREAMING)) {
                            if (!isCurrentTrack || !isSamePlaylist) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                isChanged = true;
                            }
                        }
                    }
                    // The current track's status is taken from the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused, and left unchanged while stopped.
                    if (isCurrentTrack && isSamePlaylist) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                            }
                            isChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                            isChanged = true;
                        }
                    }
                }
            } else {
                // Without a service, only the flag and file checks run; playback statuses are left
                // untouched.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.uri;
                    if (activity.audioCacheService.isItemDownloaded(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.flagged) {
                            if (!isWifi ||
                                activity.audioCacheService == null ||
                                cacheItem.filename == null ||
                                cacheItem.filename.length() <= 0 ||
                                !(new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists())) {
                                activity.audioCacheService.setItemFlag(url, false);
                                isChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                            if (!isWifi ||
                                activity.audioCacheService == null ||
                                cacheItem.filename == null ||
                                cacheItem.filename.length() <= 0 ||
                                !(new File(activity.audioCacheService.getItemPath(cacheItem.filename)).exists())) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                            } else {
                                activity.audioCacheService.setItemFlag(url, true);
                            }
                            isChanged = true;
                        }
                    }
                }
            }
            return isChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Drawn only when the task was not cancelled, something changed, and the list view
            // exists.
            boolean isChanged = (Boolean) result;
            if (!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
