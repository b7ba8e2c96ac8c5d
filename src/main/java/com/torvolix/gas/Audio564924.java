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
import java.lang.ref.WeakReference;

/**
 * The activity is itself the click listener for the control-bar buttons and the item click and
 * long-click listener handed to PlaylistAdapter in refreshList.
 */
public class Audio564924
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener
{
    private static boolean sAllowFirstRun;
    /**
     * Created in the static initializer and read only by isParentReachable.
     */
    private static AndromoActivity.NavHelper navHelper;

    /**
     * This file holds the shuffle and repeat modes. The list position and current-track keys are
     * written through getPreferences(MODE_PRIVATE), a separate file.
     */
    private static final String PREFS_NAME = "com.torvolix.gas.AudioActivity";
    /**
     * Key for the adapter position of the first fully visible row; saveListPosition writes it and
     * restoreListPosition reads it, defaulting to 0.
     */
    private static final String PREF_POSITION = "listIndex";
    /**
     * Key under which saveListPosition stores the playlist's current index next to the player
     * state name.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Key given to every PlaylistExpander built here, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Audio564924/playlist_6";
    /**
     * Passed to the playlist manager on load, save and expand, and to the load PendingIntent built
     * for download-then-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio564924_playlist.json";

    /**
     * Null until serviceConnection reports the binding and again after onDestroy, so every
     * playback path checks it before use.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager; the null check in onStart keeps it
     * from being registered twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the download and delete menu actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on each cache-service connection and cancelled in onStop so its background loop
     * stops reading activity fields.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details dialog, saved across recreation and reapplied after
     * the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the values dialog 2 displays; a null or empty value hides that
     * section together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched behind progress dialog 3; it is saved as a parcelable
     * so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running details fetch; cancelled when dialog 3 is cancelled and in onDestroy, and
     * cleared once a result is shown.
     */
    TrackInfoLoader metadataTask;
    /**
     * URI of the last live stream whose metadata came back empty; hasNewHtml compares against it,
     * and it is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays mark the playlist as expandable; it selects the
     * manager-service path, enables the refresh action and makes onStop save the list.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; the first autoplay check
     * that finds a playlist and a service clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true when a configuration-change instance is retained and false again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only when the menu kept the refresh item; showRefreshProgress swaps its action view
     * for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means progress should show but the refresh menu item did not exist yet; onCreateOptionsMenu
     * applies it once the menu is built.
     */
    private boolean refreshing;
    /**
     * Last text passed to setTrackTitle; several paths compare it with the no_track string to
     * decide whether a title may be replaced.
     */
    private String statusText;

    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; its OK button and cancel clear it, and onPrepareDialog
     * fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The list the screen shows; it may be replaced by the service's own instance or by the
     * manager's loaded or expanded list.
     */
    private Playlist playlist;
    private CacheOperation cacheOperation;

    /**
     * Stays -1 until onCreate asks StationNames; the share actions use it for the fallback text
     * when no track detail is available.
     */
    int stationIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused Toast, so a new shuffle or repeat message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both tints start at the same value and are replaced by applyThemeColors during onCreate and
     * again when the toolbar swatch arrives.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Codes 1, 2 and 3 select ringtone, notification and alarm sound; -1 means no request is
     * pending. Both values survive the permission dialogs and the system settings round trip.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index of the pending ringtone request, or -1; it is cleared together with
     * pendingRequestCode on every outcome.
     */
    private int pendingItemIndex = -1;

    /**
     * serviceBound turns true only on connection; bindRequested blocks a second bindService while
     * a connection is pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate both the context-menu entries and the handling of the matching menu groups.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Flipped by the blinker on each run so the current time flashes while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there even when
     * a fetch callback arrives on another thread.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh launch; -1 means
     * none, and it is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * The group id chosen in addTrackContextMenu selects the action and the item id carries the
     * track index. Handled groups return true; unknown groups and an item id of -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent;
            int requestId;
            switch (item.getGroupId())
            {
                // Groups 1 to 3 need two grants: WRITE_SETTINGS first, granted through the system
                // settings screen and resumed in onActivityResult with code 50, then storage
                // permission inside setRingtoneWithPermission.
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            // The second argument is the track index, not a RingtoneManager type.
                            // setRingtoneWithPermission keeps it in pendingItemIndex and
                            // finally hands it to setRingtone as itemIndex.
                            setRingtoneWithPermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (allowShare) {
                        // intent stays null when the playlist or the track is missing, so only the
                        // toast is shown and no share chooser opens.
                        intent = null;
                        String text = "";
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if(track != null) {
                                text = buildNowPlayingText(track);
                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to,
                                            StationNames.getStationName(Audio564924.this, stationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(
                                        Audio564924.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                        else {
                            Toast.makeText(
                                    Audio564924.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the track and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the matching fetch.
                case 6 :
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and then play: a play intent for this track is wrapped in a
                // PendingIntent and handed to the cache service, which can fire it once the file
                // is stored. Live and non-downloadable tracks are ignored.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            // A fresh request code keeps this PendingIntent distinct from earlier
                            // ones; with flag 0 a matching code and intent would return the
                            // existing PendingIntent with its old extras.
                            requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;

                            intent = new Intent("com.torvolix.gas.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.torvolix.gas.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                intent.putExtra("com.torvolix.gas.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.torvolix.gas.extra.PLAYLIST_MANAGER_PREFIX", Audio564924_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.torvolix.gas.extra.TITLE", title);
                            }

                            // The manager's load action for PLAYLIST_FILENAME travels inside the
                            // play intent as its own PendingIntent with another fresh request
                            // code.
                            Intent loadIntent = Audio564924_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.torvolix.gas.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    requestId,
                                    intent,
                                    0);

                            if (pendingIntent != null) {
                                // The bound cache service is called directly; otherwise the same
                                // download is requested by starting AudioCacheService with the
                                // source URI, an autoplay flag and the play intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true, pendingIntent);
                                }
                                else {
                                    intent = new Intent("com.torvolix.gas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.torvolix.gas.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.torvolix.gas.extra.AUTOPLAY", true);
                                    intent.putExtra("com.torvolix.gas.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(
                                        Audio564924.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                    }
                    break;

                // Group 12 downloads without playing afterwards, through the bound service if
                // there is one or a started-service intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri);
                            }
                            else {
                                intent = new Intent("com.torvolix.gas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torvolix.gas.extra.FROM_URI", track.uri);
                                intent.putExtra("com.torvolix.gas.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the selection is still
                // reported as handled but nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, and stop below, act only when the service plays this playlist and the
                // chosen row is its current index; autoplay is switched off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewinds a track's saved progress to 0. For the current track of this playlist
                // the service also seeks to 0; for any other row only the cache entry changes, and
                // only when the cache service is bound. The list is redrawn when something was
                // reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }
                            reset = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                reset = true;
                            }
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, directly through the bound cache service or by starting
                // it with the DELETE action.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.torvolix.gas.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torvolix.gas.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCacheFile(track.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Holds only the shuffle and repeat mode keys.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Builds the share sentence from tags. With title Song, artist A, no album and year 2000 the
     * detail is Song (A, 2000); with only album B it is Song (B). A shareable item appends a space
     * and its URI, an item with no title uses its URI alone, and a null item gives an empty
     * detail. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackDetail = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistAvailable = (artist != null && artist.length() > 0);
                boolean albumAvailable = (album != null && album.length() > 0);
                boolean yearAvailable = (year != null && year.length() > 0);
                if (artistAvailable || albumAvailable || yearAvailable) {
                    trackDetail = title + " (";
                    if (artistAvailable) {
                        trackDetail += artist;
                        trackDetail += (albumAvailable ? (", " + album) : "");
                        trackDetail += (yearAvailable ? (", " + year) : "");
                    }
                    else {
                        if (albumAvailable) {
                            trackDetail += album;
                            trackDetail += (yearAvailable ? (", " + year) : "");
                        }
                        else if (yearAvailable) {
                            trackDetail += year;
                        }
                    }
                    trackDetail += ")";
                }
                else {
                    trackDetail = title;
                }
                if (item.isShareable()) {
                    trackDetail += (trackDetail.length() > 0 ? " " : "");
                    trackDetail += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDetail = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDetail);
    }

    /**
     * Second step of the ringtone flow. Without storage permission it asks, showing a rationale
     * dialog first when the platform says to, and the answer arrives in onRequestPermissionsResult
     * under the same code. With permission it maps code 1, 2 or 3 to a RingtoneManager type at
     * once and clears the pending values.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(Audio564924.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio564924.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio564924.this,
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
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(Audio564924.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
     * Callers pass either one day or 0.
     */
    private void loadPlaylist(long maxAgeInMilliSeconds)
    {
        // The manager service is started rather than bound and replies only by broadcast, so
        // PlaylistManagerReceiver must already be registered in onStart to see the outcome.
        Intent intent = new Intent("com.torvolix.gas.Audio564924.PlaylistManager.action.LOAD", null, Audio564924.this, Audio564924_PlaylistManager.class);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSeconds);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then on the handler fills the fields for dialog 2 and shows
     * it. A null or empty TrackData gives the item title alone; otherwise the stream name is
     * appended after a blank line and the header lists status, listeners, peak, maximum and
     * bitrate.
     */
    void showTrackInfo(final AudioItem item, final TrackData info)
    {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dialog 3 is removed rather than dismissed, so the next showDialog(3) creates
                    // a new one and runs onPrepareDialog again.
                    removeDialog(3);
                    String header = "";
                    String nl = System.getProperty("line.separator");
                    if(info == null || info == TrackData.empty())
                    {
                        trackInfoTitle = item.title;
                        header = "";
                    }
                    else
                    {
                        // For title Radio and stream name Station the dialog title reads Radio,
                        // then a blank line, then Station.
                        trackInfoTitle = info.getName().length() > 0 ? item.title + nl + nl + info.getName() : item.title;
                        String streamStatus = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        header = streamStatus + nl;
                        header = header + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
                        header = header + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        header = header + getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
                        header = header + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = header;
                    // Tag fields are cleared so values from an earlier file-track dialog do not
                    // appear for a stream.
                    trackInfoArtist   = "";
                    trackInfoAlbum    = "";
                    trackInfoYear     = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml. With lastBadHtml set to u1,
     * u1 gives false, u2 gives true and null gives false; a false answer makes onPrepareDialog
     * show empty details instead of fetching again.
     */
    private boolean hasNewHtml(String html)
    {
        boolean newHtml = false;
        if(html != null && !html.equals(lastBadHtml))
        {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * Receives the playback service from the binder, refreshes the control bar, reconciles
     * playlists and runs any pending autoplay once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder hands out its service through a reference, so audioService can still be
            // null and the code below checks it.
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            updateSeekBar();

            // A paused session of this playlist restarts the blinking time display.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // The activity adopts the service's instance so both share one current index
                    // and state, and the adapter is pointed at it too.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Only reached when a playlist exists. An AutoPlayTrack index from the launching
                // intent wins over autoPlayOnStart. The flags are cleared so a later reconnect
                // does not start playback again. As in refreshList, a paused session of this
                // playlist or any playing one is not restarted.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if(autoPlayTrack >= 0) {
                    if(autoPlayAllowed) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else {
                    if(autoPlayOnStart) {
                        if(autoPlayAllowed) {
                            playTrackAt(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            // Indicators are redrawn from the saved modes once the service can supply a fallback.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // playTrackAt checks this flag and binds again when it is false.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at its current data file, this screen's own cache
     * file is merged into it, and a CacheSyncTask starts reconciling entries. The task's activity
     * is set before execute because doInBackground reads activity fields.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio564924_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio564924.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheOperation is dropped together with the cache connection.
            cacheOperation = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible; showCurrentTimeView stops the
     * blinking and forces the view visible.
     */
    private BlinkTask blinker = new BlinkTask(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second while the service is playing. A position
     * of -1 is treated as unknown and shows 0:00. The runnable stops rescheduling itself when
     * playback stops, so updateSeekBar must post it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called whenever playback leaves the paused state, so the time never stays hidden mid-blink.
     */
    private void showCurrentTimeView()
    {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts to playback service broadcasts only while the service plays this playlist; other
     * playlists' state changes leave the control bar untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingThisPlaylist()){
                if("com.torvolix.gas.broadcast.STATE_CHANGED".equals(action)){
                    String state = intent.getStringExtra("com.torvolix.gas.extra.STATE");
                    intent.getIntExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant, since valueOf
                    // throws for any other value.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Stopped resets the bar and time and shows the play button; the seek bar
                        // is looked up again because onStop drops the cached reference.
                        case Stopped :
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            showCurrentTimeView();
                            // A no_track status stays as it is; any other title is blanked when
                            // playback stops.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing already shows the pause button and the service's title, with
                        // time reset to 0:00.
                        case Preparing :
                            if(audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            showCurrentTimeView();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // updateSeekBar picks up the new duration and restarts progressUpdater.
                        case Playing :
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            showCurrentTimeView();
                            break;

                        case Paused :
                            updatePlayPauseButtons(false);
                            if(blinker != null) { blinker.start(); }
                            break;
                    }

                    // Every state change redraws the list so row indicators follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.torvolix.gas.broadcast.POSITION_CHANGED".equals(action)){
                    if(seekBar != null) {
                        int position = intent.getIntExtra("com.torvolix.gas.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if("com.torvolix.gas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.torvolix.gas.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, a real title
                    // replaces a no_track status but any other status is blanked instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if("com.torvolix.gas.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.torvolix.gas.extra.ERROR_MESSAGE");
                    if (status != null) {
                        setTrackTitle(status);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread and returns
     * a Boolean telling whether rows need redrawing; onPostExecute, on the UI thread, notifies the
     * adapter unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio564924 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground only ever returns a Boolean, so this cast holds.
            boolean refresh = (Boolean)result;
            if (!isCancelled() && refresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] data)
        {
            boolean refresh = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Network state is read once per run and applies to every item in the loop.
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                boolean mobileConnected = NetworkUtils.isMobileConnected();

                if (activity.audioService != null) {
                    boolean fromSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // against each row, and only rows for which matches returns true get the
                    // current-track handling below.
                    AudioItem currentItem = fromSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isSameItem = item.matches(currentItem);
                            boolean cached = activity.cacheService.isItemDownloaded(uri);
                            if(cached) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // fileExists stays false unless wifi is connected and a filename
                                // is stored, so outside wifi, or when the file is gone, the flag
                                // is cleared and a redraw requested.
                                if (cacheItem.flagged) {
                                    boolean needsRefresh = false;
                                    boolean fileExists = false;
                                    if(wifiConnected && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        File cachedFile = new File(activity.cacheService.getItemPath(cacheItem.filename));
                                        fileExists = cachedFile.exists();
                                    }
                                    if(!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                    refresh = needsRefresh || refresh;
                                }
                                else if(cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if(wifiConnected && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        File cachedFile = new File(activity.cacheService.getItemPath(cacheItem.filename));
                                        fileExists = cachedFile.exists();
                                    }
                                    if(fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    refresh = true;
                                }

                                CacheItem.Status status = cacheItem.state;
                                // On a mobile connection a QUEUED download is restarted, but only
                                // for downloadable, non-live items.
                                if(mobileConnected && status == CacheItem.Status.QUEUED) {
                                    if(item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else {
                                    // A PLAYING or STREAMING status left on any row except the
                                    // service's current item becomes STOPPED. For rows A (current)
                                    // and B both PLAYING, B turns STOPPED and triggers a redraw
                                    // while A is kept.
                                    if(status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                        boolean isCurrentItem = false;
                                        if(fromSamePlaylist && isSameItem) {
                                            isCurrentItem = true;
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        }
                                        refresh = !isCurrentItem || refresh;
                                    }
                                }
                            }

                            // The current item's status is then rewritten from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if(fromSamePlaylist && isSameItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    refresh = true;
                                }
                                else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean cached = activity.cacheService.isItemDownloaded(uri);
                            if(cached) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    boolean needsRefresh = false;
                                    boolean fileExists = false;
                                    if(wifiConnected && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        File cachedFile = new File(activity.cacheService.getItemPath(cacheItem.filename));
                                        fileExists = cachedFile.exists();
                                    }
                                    if(!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                    refresh = needsRefresh || refresh;
                                }
                                else if(cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if(wifiConnected && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        File cachedFile = new File(activity.cacheService.getItemPath(cacheItem.filename));
                                        fileExists = cachedFile.exists();
                                    }
                                    if(fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return refresh;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0)
            return;

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group ids added here are the ones onContextItemSelected switches on, and every entry
     * carries trackIndex as its item id. The ringtone entry also needs telephony, while the
     * notification, alarm and share entries do not.
     */
    @Override
    public void addTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(allowRingtone && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(allowNotification) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(allowAlarm) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(allowShare) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int contentColor)
    {
        // -1 means no swatch colour; otherwise the control bar background takes the toolbar colour
        // before the icons are retinted.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564924_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName()
    {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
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
        // Delegates to the shared NavHelper created in the static initializer.
        return navHelper.isReachable(Audio564924.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The empty body keeps the superclass's handling of this hint from running.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Code 50 is the return from the write-settings screen. If the permission is now held and a
     * request is pending, the flow continues to the storage permission step; if it is still
     * missing, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Control-bar buttons. Play hands the playlist to the service and plays the playlist's current
     * index, or 0 without a playlist. Prev and next go to the service only while it plays this
     * playlist; otherwise they just move the local selection and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;

        Intent intent = null;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torvolix.gas.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if(isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            Audio564924.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                }
            }
        }
        else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            Audio564924.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The share item is forced onto the toolbar when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction holds, and a refresh that began before the menu
     * existed gets its spinner here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass must run first because it sets the content view that every findViewById
        // below depends on.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent;
        setToolbarTitle(R.string.Audio564924_activity_title);

        // The control bar comes from a ViewStub; NO_ID as inflated id leaves the inflated layout
        // with its own id.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stub = viewStub.inflate();
            if (stub == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept when already set, so only the first creation asks StationNames.
        if (stationIndex == -1) {
            stationIndex = StationNames.getStationIndex(this);
        }

        // The local flags drive the playlist load below; the field copy is what onPrepareDialog
        // checks.
        boolean showingTrackInfo = false;
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a details fetch was in progress; the restored dialog 3
            // will run onPrepareDialog and fetch again.
            restoringTrackInfo = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view at once so the bar does not flash the
            // default text.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        intent = getIntent();
        if(intent != null) {
            // Read only on a fresh launch, so a rotation does not start the same track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // While the manager is still saving an earlier list no load starts; the flags are set on a
        // fresh launch only and the spinner shows if an expansion is running.
        if (!Audio564924_PlaylistManager.isSaving(this)) {
            playlistExpandable = Playlist.isExpandable(
                    Audio564924.this,
                    R.array.Audio564924_track_types,
                    R.array.Audio564924_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day. It is 0 when a track-info dialog or
                // fetch is being restored.
                long maxAgeInMilliSeconds = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeInMilliSeconds);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the saved modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio564924.this);
                builder.playlistKey = PLAYLIST_NAME;
                Playlist.PlaylistExpander expander = builder.withResources(
                                Audio564924.this,
                                R.array.Audio564924_track_files,
                                R.array.Audio564924_track_titles,
                                R.array.Audio564924_track_descriptions,
                                R.array.Audio564924_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        Audio564924.this,
                        R.array.Audio564924_track_types,
                        R.array.Audio564924_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio564924_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track details and 3 is the indeterminate progress shown while
     * fetching them. Both are created once and reused until removeDialog discards them.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2 :
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            break;

            case 3 :
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds it again and starts a new fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            break;

            default:
                dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown. For 2 it fills each section and hides the empty
     * ones; for 3 it starts the fetch that matches the pending track's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2 :
            {
                // Both checks are needed: the flag says the content is current and the view exists
                // only after dialog 2 was created.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows one rule: heading, divider and text are visible only
                    // for a non-empty value, and all three are hidden otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
            }
            break;

            // Live streams use TrackInfoFetcher unless the URI just failed; asset tracks open an
            // AssetFileDescriptor for AssetTrackInfoTask; everything else passes its URI to
            // RemoteTrackInfoTask.
            case 3 :
                AudioItem track = pendingTrackItem;
                if(track != null) {
                    if(track.source.isLive()) {
                        if(hasNewHtml(track.uri)) {
                            pendingTrackItem = track;
                            StreamFetchCallback callback = new StreamFetchCallback(Audio564924.this, track);
                            TrackInfoFetcher fetcher = new TrackInfoFetcher(callback);
                            metadataTask = fetcher;
                            fetcher.execute(track.uri);
                        }
                        else {
                            showTrackInfo(track, TrackData.empty());
                        }
                    }
                    else {
                        pendingTrackItem = track;
                        TrackInfoCallback callback = new TrackInfoCallback(Audio564924.this, track);
                        if (track.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            metadataTask = task;
                            try {
                                String path = track.uri;
                                // The playlist may still be loading after a rotation
                                String folderName = (playlist != null) ? playlist.folder : null;
                                if(folderName != null && !"".equals(folderName)) {
                                    // With folder audio and URI a.mp3 the asset path becomes
                                    // audio/a.mp3; without a folder the URI is used unchanged.
                                    path = folderName + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new AssetFailureRunnable(Audio564924.this, track));
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            metadataTask = task;
                            task.execute(track.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new DialogDismissRunnable(Audio564924.this));
                    }
                }
            break;
        }
    }

    /**
     * Holds the activity weakly, so a result that arrives after the activity is gone is dropped
     * when get returns null.
     */
    private static class StreamFetchCallback implements TrackInfoFetcher.TrackInfoListenerCallback
    {
        private AudioItem item;
        private WeakReference<Audio564924> activityReference;

        StreamFetchCallback(Audio564924 activity, AudioItem item)
        {
            this.activityReference = new WeakReference<Audio564924>(activity);
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackData metadata)
        {
            Audio564924 activity = activityReference.get();
            if(activity != null) {
                // Remember a stream whose metadata could not be read so it is not fetched again.
                if (metadata == null || metadata == TrackData.empty()) {
                    activity.lastBadHtml = item.uri;
                }
                activity.showTrackInfo(item, metadata);
            }
        }
    }

    /**
     * Applies tag data from a file track: the tag title wins when non-empty, otherwise the item
     * title; a null result leaves artist, album and year null, which hides those sections.
     */
    private static class TrackInfoCallback implements TrackDetailsCallback
    {
        private AudioItem item;
        private WeakReference<Audio564924> activityReference;

        TrackInfoCallback(Audio564924 activity, AudioItem item)
        {
            this.activityReference = new WeakReference<Audio564924>(activity);
            this.item = item;
        }

        @Override
        public void onTrackDetails(TrackDetails info)
        { String title = info == null ? null : info.title, artist = info == null ? null : info.artist, album = info == null ? null : info.album, year = info == null ? null : info.year;
            Audio564924 activity = activityReference.get();
            if(activity != null) {
                activity.metadataTask = null;
                activity.pendingTrackItem = null;
                activity.removeDialog(3);
                activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                activity.trackInfoArtist = artist;
                activity.trackInfoAlbum = album;
                activity.trackInfoYear = year;
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            }
        }
    }

    /**
     * Posted to the handler so removeDialog runs outside onPrepareDialog.
     */
    private static class DialogDismissRunnable implements Runnable
    {
        private WeakReference<Audio564924> activityReference;

        DialogDismissRunnable(Audio564924 activity)
        {
            this.activityReference = new WeakReference<Audio564924>(activity);
        }

        @Override
        public void run()
        {
            Audio564924 activity = activityReference.get();
            if(activity != null) {
                activity.removeDialog(3);
            }
        }
    }
    /**
     * Posted so the details dialog replaces the progress dialog after onPrepareDialog has
     * returned.
     */
    private static class AssetFailureRunnable implements Runnable
    {
        private AudioItem item;
        private WeakReference<Audio564924> activityReference;

        AssetFailureRunnable(Audio564924 activity, AudioItem item)
        {
            this.activityReference = new WeakReference<Audio564924>(activity);
            this.item = item;
        }

        @Override
        public void run()
        {
            Audio564924 activity = activityReference.get();
            if(activity != null) {
                activity.showTrackInfo(item, TrackData.empty());
            }
        }
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission; a grant continues with pendingItemIndex.
     * The pending values are cleared for every code, whether granted, denied or handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Binds the playback service with the START action and BIND_AUTO_CREATE, binds the cache
     * service, and registers the three local receivers, each guarded so a repeated onStart does
     * not register twice. LocalBroadcastManager delivers only broadcasts sent inside this process.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.torvolix.gas.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvolix.gas.broadcast.STATE_CHANGED");
            filter.addAction("com.torvolix.gas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torvolix.gas.broadcast.POSITION_CHANGED");
            filter.addAction("com.torvolix.gas.broadcast.TRACK_CHANGED");
            filter.addAction("com.torvolix.gas.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvolix.gas.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torvolix.gas.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvolix.gas.Audio564924.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torvolix.gas.Audio564924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torvolix.gas.Audio564924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torvolix.gas.Audio564924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torvolix.gas.Audio564924.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the bar right away; if the service is not bound yet, onServiceConnected calls
        // this again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is still loading it, cancels
     * the sync task, unbinds both services and unregisters every receiver.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio564924_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still waiting for its connection is unbound as well, since bindRequested alone
        // is enough.
        if(serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * For an expandable playlist, an EXPANDED manager status starts a fresh expansion and a SAVED
     * status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio564924_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys mirror those read in onCreate. The details scroll offset is read from the live dialog
     * only while it is showing; otherwise it is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is written on every pause, so it survives even if the process is later
        // killed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running is cancelled so its callback does not reach a destroyed activity.
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cases that leave handled false, such as the shuffle items, are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        final int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.refresh:
            {
                // The position is saved first so refreshList, run when the expanded list arrives,
                // can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = (itemId == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(
                        Audio564924.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                    .show();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            // Prefers the service's own title when it has a track, ignoring the no_track text, and
            // appends the URI of a shareable current item. Otherwise it describes the playlist's
            // current item, and falls back to the station name when nothing was built.
            case R.id.share:
            {
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getTitle();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        nowPlayingText += (nowPlayingText.length() > 0 ? " " : "");
                        nowPlayingText += track.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(track);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.listening_to,
                            StationNames.getStationName(
                                    Audio564924.this,
                                    stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the radio item that matches each saved mode before the submenus open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int playModeItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem playModeItem = submenu.findItem(playModeItemId);
                if (playModeItem != null) {
                    playModeItem.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = submenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Selects index locally, takes the track from the adapter, gives the service the playlist and
     * sends PLAY with the index. Without an adapter, a track or a service nothing plays. An
     * unbound service is bound with the same intent; a bound one just refreshes the bar.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;

        if(track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.torvolix.gas.extra.TRACK_INDEX", index);
            startService(playIntent);

            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * The playlist is published through the manager's static setter before the service starts, so
     * the SAVE action finds it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.torvolix.gas.Audio564924.PlaylistManager.action.SAVE", null, this, Audio564924_PlaylistManager.class);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio564924_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Written with getPreferences(MODE_PRIVATE), the activity's own file, not PREFS_NAME.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and 0 is
     * stored then. commit writes synchronously.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            position = position == RecyclerView.NO_POSITION ? 0 : position;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_POSITION, position);
                    if (playlist != null) {
                        // The player state name is saved alongside, keyed as playerState.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(PREF_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. With a bound service it applies a one-shot autoplay: an AutoPlayTrack index first,
     * otherwise track 0 for a fresh launch, and only when the service is stopped or paused on
     * another playlist.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(Audio564924.this, Audio564924.this, Audio564924.this, playlist, R.layout.audio_list_row_audio564924);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameItem)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(autoPlayOnStart) {
                boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameItem)) {
                    playTrackAt(0);
                }
            }
            else {
                // Without an autoplay request nothing else is needed and the flags stay as they
                // are.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected when it plays the same source.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureStore();
                // When the service list isSameAs the current playlist the index work is skipped;
                // otherwise it must share a source with newPlaylist, or the service is left
                // untouched.
                if (!serviceList.isSameAs(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // If the service's index does not point at what it is actually playing, the
                    // track is looked up in newPlaylist, first as an item and then by URI. A track
                    // at index 4 in the old list and at 2 in the new one makes 2 current.
                    if (index == -1 || !AudioItem.isSameItem(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOf(track.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state before the service takes it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.torvolix.gas.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torvolix.gas.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist but keep the saved shuffle and repeat
     * modes. sameService is computed before playlist is replaced, so it compares the service with the
     * old list. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.torvolix.gas.Audio564924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameService = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
                        sameService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio564924_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now carrying the saved modes, is written back through the
                    // manager.
                    savePlaylist();

                    // sameService is true when the service had no playlist or played the old list's
                    // source; only then does it take the new list.
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused session of this list restarts the blinking time display after a
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.torvolix.gas.Audio564924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.torvolix.gas.Audio564924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameService = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
                        sameService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio564924_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike a load, an expansion is not saved here; the expand request already
                    // asked the manager to save afterwards.
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops once the expansion result has been applied, or when nothing
                // came back.
                hideRefreshProgress();
            }
            else if ("com.torvolix.gas.Audio564924.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.torvolix.gas.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for the ringtone type only. Passing all of them starts
     * SetRingtoneService with the item, the playlist folder and the type; each failure shows its
     * own toast instead.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    Audio564924.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
        }
        else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (!item.source.isLive()) {
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Audio564924.this, SetRingtoneService.class);
                        intent.putExtra("com.torvolix.gas.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torvolix.gas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torvolix.gas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(
                                Audio564924.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                            .show();
                    }
                }
                else {
                    Toast.makeText(
                            Audio564924.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(
                        Audio564924.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast.makeText(
                    Audio564924.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Looks the seek bar up again on each call. When the service does not play this playlist the
     * bar is disabled and reset to 0:00 and no_track. Otherwise it takes the duration as maximum,
     * shows position and duration, posts progressUpdater while playing and installs a listener
     * that seeks when the user drags.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                showCurrentTimeView();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when no view is cached or the
                    // status is empty or no_track, so an error message stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    String time = "";
                    // A position of -1 means none is known, and the bar and time show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing;
                        // programmatic setProgress calls pass fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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

    /**
     * Exactly one of play and pause is visible; the pause button shows only when playing and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * loadRepeatMode returns null only when getPrefs does; then the playlist, the service and
     * finally OFF are tried in that order.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Same fallback order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    /**
     * Sets the mode on the local list and on the service's list, shuffling each when switching on.
     * The service list is shuffled separately only when it is not isEquivalentTo the local one.
     * The mode is then stored under PLAYLIST_MODE with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.isEquivalentTo(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator and stores it
     * under REPEAT_MODE, toasting only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent colour; every other mode
     * restores the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode)
            {
            case SHUFFLE:
                shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, with
     * the accent tint for ALL_TRACKS and the inactive tint otherwise.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode)
            {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * A missing key reads as SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * A missing key reads as OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private void showToast(String message)
    {
        if(message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Publishes a new playlist built with the saved modes, then asks the manager to expand it from
     * the four resource arrays and save it afterwards. The result arrives as PLAYLIST_EXPANDED or
     * an ERROR broadcast, and the spinner starts now.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.torvolix.gas.Audio564924.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio564924_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio564924.this);
        expander.playlistKey = PLAYLIST_NAME;

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio564924_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564924_track_files);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564924_track_titles);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564924_track_descriptions);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564924_track_types);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.torvolix.gas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * With the menu item present the spinner shows at once and refreshing is cleared; otherwise
     * refreshing stays true. Called in onCreate before the menu exists, it leaves refreshing true,
     * and onCreateOptionsMenu then calls it again to show the spinner.
     */
    private void showRefreshProgress()
    {
        boolean showIndicator = true;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            showIndicator = false;
        }

        refreshing = showIndicator;
    }

    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshing = false;
    }

    /**
     * Callers only pass the three RingtoneManager types handled here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE : id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION : id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM : id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Below API 23 no runtime grant is needed, so this is true there.
     */
    private boolean canWriteSettings() {
        boolean write = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            write = Settings.System.canWrite(this);
        }

        return write;
    }

    /**
     * Keeps the pending request and, on OK, opens the system write-settings screen for this
     * package with request code 50, which onActivityResult picks up. Cancel, dismissal or the
     * negative button drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torvolix.gas"));
                                startActivityForResult(intent, 50);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(Audio564924.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only when both service and playlist exist and they share a source; most control-bar
     * updates depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    static
    {
        sAllowFirstRun = true;
        navHelper = new AndromoActivity.NavHelper();
    }

    /**
     * Defaults to true when no TelephonyManager is available; false only when the phone type is
     * NONE.
     */
    private boolean hasTelephony() {
        boolean phone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            phone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * -1 resolves the accent colour from the toolbar theme; any other value is used as the accent.
     * The inactive colour is the accent blended through the themed context, or the accent itself
     * without a toolbar theme. Playback controls and times get the accent, the shuffle and repeat
     * indicators the inactive colour.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                accentColor = ThemeUtils.getContextColor(themedContext);
            }
        }
        else {
            accentColor = defaultColor;
        }

        inactiveColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            inactiveColor = ThemeUtils.blendColor(themedContext, accentColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if(v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if(v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(accentColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(accentColor);
        }

        ImageView image = (ImageView)findViewById(R.id.prev);
        if(image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if(image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if(image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if(image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        time = (TextView) findViewById(R.id.time_total);
        if(time != null) {
            time.setTextColor(accentColor);
        }
    }

    /**
     * statusText is recorded even when no view is found, so onSaveInstanceState can still save the
     * title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up lazily and kept once found.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
}
