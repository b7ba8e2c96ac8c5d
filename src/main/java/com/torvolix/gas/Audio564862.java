/*
 * Runs a screen that lists the tracks of one playlist and lets the user play them through a bound
 * AudioService, with play/pause, previous/next, a seek bar, elapsed and total time, and shuffle
 * and repeat toggles. The playlist is either built directly from resource arrays or loaded and
 * expanded by Audio564862_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field. AudioServiceReceiver turns playback
 * broadcasts into button, seek bar and title updates, but only while the service is playing this
 * playlist. A second bound service, AudioCacheService, handles downloads, and CacheSyncTask
 * matches cache flags to the files on disk. Service bindings and receivers are set up in onStart
 * and released in onStop, and shuffle and repeat modes are persisted in shared preferences, which
 * take priority over the values stored in the playlist.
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

/**
 * The activity handles its own control clicks through onClick, and PlaylistAdapter calls
 * onItemClick and addTrackContextMenu for rows. The group id of each context menu entry selects
 * the command in onContextItemSelected, and the item id of that entry holds the track index.
 */
public class Audio564862 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    /**
     * Holds -1 until onCreate resolves it through StationNames. It is used only to build the
     * fallback share text when no track text is available.
     */
    int stationIndex = -1;
    /**
     * Together with pendingItemIndex, remembers a set-sound request while a permission dialog or
     * the system settings screen is open. The value is 1 for ringtone, 2 for notification or 3 for
     * alarm, and -1 means nothing is pending. Every path that finishes or abandons a request
     * resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarColors in onCreate and again in
     * onToolbarSwatchReady. The primary color tints the main controls and texts, and the secondary
     * color tints the inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * audioServiceBound turns true in onServiceConnected, and audioServiceBinding turns true as
     * soon as bindService is called. onStart checks both flags so it does not bind twice, and
     * onStop unbinds if either flag is set, which also covers a bind that has not connected yet.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags gate both the entries added in addTrackContextMenu and their handling in
     * onContextItemSelected, so turning one off removes the option and ignores any stale selection
     * of it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when showRefreshSpinner runs before the refresh menu item exists. onCreateOptionsMenu
     * then shows the spinner once the item is available. The flag survives rotation through the
     * saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists. When it is false, onCreateOptionsMenu removes the refresh
     * item, so no spinner can be shown.
     */
    private boolean refreshNeeded;

    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one sync is
     * referenced at a time.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created when the activity is constructed, so it posts to the main thread. Track info
     * callbacks use it to touch dialogs and views safely.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop. Every
     * broadcast is dropped unless the service's playlist is this activity's playlist, so another
     * screen's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            // The state travels as an enum constant name and is parsed with valueOf, so a missing
            // or unknown name throws instead of being ignored.
            if ("com.torvolix.gas.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.torvolix.gas.extra.STATE");
                intent.getIntExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's title and the pause button, starts the
                    // blinking of the elapsed time and resets the bar and the elapsed text to zero
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing re-reads duration, position and title from the service, which also
                    // reschedules the once-per-second progress polling.
                    case Playing:
                        updateSeekBarAndTitles();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    // Paused shows the play button and stops the blinking of the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnableHolder != null) {
                            blinkRunnableHolder.stop();
                        }
                        break;

                    // The seek bar is looked up again here because onStop sets the cached
                    // reference to null. The title is blanked unless it already shows the no-track
                    // text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                }

                // Any state change redraws every row, so the highlighted or playing track in the
                // list follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torvolix.gas.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent and is shown both on the bar and as
                // formatted elapsed time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torvolix.gas.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.torvolix.gas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text falls back to the no-track string. A non-empty text
                // that arrives while the service is stopped is replaced by an empty title, unless
                // the title currently shows the no-track string. For example, text "Song" while
                // stopped with title "Old" gives "".
                String nowPlayingText = intent.getStringExtra("com.torvolix.gas.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if (!"com.torvolix.gas.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torvolix.gas.broadcast.ERROR".equals(action)) {
                // An error broadcast with a message replaces the track title, while one without a
                // message leaves the title as it is.
                String errorMsg = intent.getStringExtra("com.torvolix.gas.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitleText(errorMsg);
                }
            }
        }
    }

    volatile String lastBadHtml;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Each run of the wrapped runnable flips the elapsed time view between visible and invisible,
     * which makes it blink. It does nothing until timeCurrentView has been looked up.
     * startBlinking starts it, and the Paused state and a paused session after connect stop it.
     */
    private BlinkTask blinkRunnableHolder = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share line for an item. The title is followed by the non-empty artist, album and
     * year in parentheses, separated by commas, and a shareable item's uri is appended after a
     * space. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With
     * no title, the uri alone is used. The result is always passed through the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Polls the service position once a second while it plays, by posting itself again on the seek
     * bar. The chain stops when the service stops playing or when the service or the seek bar
     * reference is null. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Kept from onToolbarSwatchReady and used as the background of the music controls bar.
     */
    private int toolbarSwatch;
    /**
     * Mirrors the last text passed to setTrackTitleText. Several paths compare it with the
     * no-track string to decide whether a real title may overwrite it. It is saved and restored
     * across recreation.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy.
     * onServiceDisconnected clears just the bound flag.
     */
    private AudioService audioService;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose service reference holds the AudioService.
            // The code below allows the result to be null.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            audioServiceBound = true;
            // Refreshes the controls right away, because broadcasts sent before binding were not
            // seen by this screen.
            updateSeekBarAndTitles();
            if (audioService != null) {
                // A paused session of this playlist should show a steady elapsed time, so the
                // blinking that updateSeekBarAndTitles may have started is stopped.
                if ((isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkRunnableHolder != null) {
                        blinkRunnableHolder.stop();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this activity's playlist,
                // without auto-play, so the controls have something to act on.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already plays the same playlist, the activity adopts the
                    // service's instance, keeping its current index and state, and points the
                    // adapter at it so the rows show that state.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // An explicit track from the launch intent wins over the plain auto-play flag.
                // Both are cleared after use so reconnecting never restarts playback. As in
                // refreshPlaylistView, a paused session of this playlist or any playing one is
                // not restarted.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (pendingAutoPlayIndex >= 0) {
                    if (autoPlayAllowed) {
                        playTrackAt(pendingAutoPlayIndex);
                    }
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (autoPlayAllowed) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the saved modes, which take priority over whatever the
            // service reports.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service switches to the shared cache file before merging this activity's
            // own cache file into it. Only after that does the sync task read item states.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio564862_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cacheOperation reference is dropped with the binding.
            cacheOperation = null;
        }
    };

    private CacheOperation cacheOperation;

    /**
     * Finds the indicator by id each time, so this works after the controls stub is inflated.
     * SEQUENTIAL and any other mode reset the shuffle icon and use the secondary tint. SHUFFLE
     * only switches the tint to the primary color and leaves the drawable as it is.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity playlist and reshuffles it when shuffling is turned on. The
     * service's playlist gets the same mode, but is reshuffled on its own only when there is no
     * activity playlist or isEquivalentTo says the two differ. The mode is then written under
     * PLAYLIST_MODE with a synchronous commit. The toast appears only for a non-empty message, and
     * menu selections pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.isEquivalentTo(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the secondary tint. ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the primary tint. Any other value falls back to the
     * OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first and then to the activity playlist, so repeat takes
     * effect even when no playlist is loaded yet. The mode is persisted under REPEAT_MODE, which
     * is the value getEffectiveRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id. Dismissing
     * with back goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonClicked,
                                      DialogInterface.OnCancelListener dialogCancelled) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonClicked).setNegativeButton(android.R.string.cancel, buttonClicked).setOnCancelListener(dialogCancelled).create().show();
    }

    /**
     * The request code doubles as the storage permission request code, so
     * onRequestPermissionsResult can tell which sound type to set. Without permission, the
     * rationale dialog or the system prompt is shown, and the method returns with the pending
     * fields still set for that callback. With permission, the sound is set at once and the
     * pending state is cleared.
     */
    private void handleSetSoundRequest(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio564862.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // Codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any other code falls
        // through without setting anything.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The item index comes from pendingItemIndex, saved when the request started. A denied or
     * empty result, which can happen when the prompt is interrupted, sets nothing. The pending
     * fields are cleared for every code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }


    /**
     * Reuses one Toast instance, so quick repeated toggles replace the text on screen instead of
     * queuing separate toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * True only when the service is known, a playlist exists, and the service's playlist counts as
     * the same as this one by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The pause button is shown only while playing this activity's playlist, so playback from
     * another playlist still shows play here. Exactly one of the two buttons is visible after each
     * call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * the file at the path the cache service resolves for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Null input gives false. Live items whose uri equals lastBadHtml skip the network fetch in
     * onPrepareDialog and show empty stream data instead.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Used when the app lacks permission to modify system settings. OK opens the system screen for
     * this package with request code 50, and onActivityResult resumes the request from there.
     * Cancelling either way clears the pending request.
     */
    private void handleWriteSettingsRequest(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torvolix.gas"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * On return from the settings screen, the sound request resumes only if permission is now
     * granted and both pending values are still set. handleSetSoundRequest may then ask for
     * storage permission as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        handleSetSoundRequest(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as available. Only a reported phone type of NONE gives
     * false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((phone == null) || (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three supported types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and, for the ringtone type only, a phone available. Each failure shows its own
     * toast. On success, SetRingtoneService receives the item, the playlist folder and the type,
     * and finishes the work outside this activity.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((!isPhoneAvailable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torvolix.gas.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torvolix.gas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torvolix.gas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These views are looked up lazily. trackTitleView is set to null in playTrackAt and onStop so
     * the next use finds the current view again.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * Looks the total time view up only once. If the view is absent, the text is silently dropped.
     */
    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The activity's current playlist. It is replaced by the service's instance in
     * onServiceConnected when both are the same playlist, and by the manager's current playlist
     * when a load or expansion completes.
     */
    private Playlist playlist;

    /**
     * Set from the launch intent's AutoPlayTrack extra only on a fresh creation, and -1 means
     * none. autoPlayPending is true for a fresh launch that did not come from a notification.
     * Whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and a
     * service uses these values and clears them.
     */
    private int pendingAutoPlayIndex = -1;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    private SeekBar seekBar;

    private static boolean sStartupPending = true;

    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static AndromoActivity.NavHelper navHelper = new AndromoActivity.NavHelper();

    /**
     * The saved preference wins. getSavedRepeatMode returns null only when the preferences object
     * is null, and a missing key yields OFF because that is the default passed to getString. For
     * example, a playlist with ALL_TRACKS and nothing saved still gives OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Follows the same order as the repeat mode. With nothing saved, the result is SEQUENTIAL
     * regardless of the playlist's own mode.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shuffle and repeat are kept under a fixed file name. The list position uses getPreferences,
     * which is keyed to this activity.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.torvolix.gas.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf throws if the stored string is not a constant name of RepeatMode. The same holds for
     * ShuffleMode below.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSettingsPreferences();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getSettingsPreferences();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }


    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Scrolls to the saved listIndex, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. When a playlist exists,
     * it also stores the playlist's player state name and current track. The values are committed
     * together in one edit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * These fields back the track info dialog and are saved in onSaveInstanceState, so an open or
     * loading dialog survives rotation. pendingTrackItem is the item whose info is being fetched,
     * and infoTask is the running loader, which cancel paths and onDestroy stop.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    AudioItem pendingTrackItem;
    TrackInfoLoader infoTask;

    /**
     * Clears the pending fetch and then posts to the main thread, which swaps the progress dialog
     * for the info dialog. With null or empty stream data, only the item title is shown. Otherwise
     * the station name follows two line separators, and status, listeners, peak, max and bitrate
     * fill the stream section. Artist, album and year are blanked, because live streams carry no
     * tag data here.
     */
    void showTrackInfo(final AudioItem item, final TrackData streamInfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    if ((streamInfo == null) || (streamInfo == TrackData.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (streamInfo.getName().length() > 0) ? item.title + separator + separator + streamInfo.getName() : item.title;
                        shoutcastInfo += getString((streamInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += separator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        shoutcastInfo += separator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        shoutcastInfo += separator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        shoutcastInfo += separator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog ids for the legacy showDialog and removeDialog calls. The progress dialog's prepare
     * step starts the fetch, whose result then shows the info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Runs each time a managed dialog is shown, including after recreation, so it fills content
     * from the track info fields instead of the create step.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, divider and text are shown only when its value is non-empty
            // and hidden otherwise. A missing title shows the no-title string instead.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title)
                    );
                }
                View headingView, lineView;
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied after layout, by posting, because
                        // scrolling before the text is measured would have no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for pendingTrackItem. Live items use
            // TrackInfoFetcher on the uri, unless the uri equals lastBadHtml, in which case empty
            // data is shown at once. A null result from the fetcher leaves the progress dialog
            // open until the user cancels it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        final TrackInfoFetcher streamInfoTask = new TrackInfoFetcher(new TrackInfoLoader.Callback() {
                            @Override
                            public void onTrackInfo(TrackData trackData) {
                                if (trackData != null) {
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    showTrackInfo(item, trackData);
                                }
                            }
                        });
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackData.empty());
                    }
                } else {
                    // Non-live items fill the artist, album, year and description fields from the
                    // file's tag data. The info dialog is then shown from the main thread.
                    pendingTrackItem = item;
                    final TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
                        @Override
                        public void onTrackInfo(TrackData trackData) {
                            if (trackData != null) {
                                infoTask = null;
                                trackInfoTitle = trackData.getTitle();
                                trackInfoArtist = trackData.getArtist();
                                trackInfoAlbum = trackData.getAlbum();
                                trackInfoYear = trackData.getYear();
                                trackInfoDescription = trackData.getDescription();
                                trackInfoShoutcast = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (showingTrackInfo) {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                pendingTrackItem = null;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // Bundled assets are read through an asset file descriptor, and all other
                    // items through RemoteTrackInfoTask on the uri.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "music" and url "a.mp3" give "music/a.mp3". After a
                            // rotation the playlist may still be loading.
                            if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                path = playlist.folder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (showingTrackInfo) {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            pendingTrackItem = null;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after a restore without one, the info dialog
                // is shown from the existing fields.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (showingTrackInfo) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                pendingTrackItem = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Marks the index as current in the activity playlist and plays it only if the adapter has an
     * item there and the service is known. The service gets this playlist with auto-play off, and
     * a play intent carries the index. If not yet bound, the same intent is used to bind, and
     * onServiceConnected refreshes the controls later.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.torvolix.gas.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndTitles();
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void preparePlaylistForService(Playlist newPlaylist) {
        // When the service's playlist is not the same object but the same playlist, its current
        // index is kept if it still points at the service's current item. Otherwise the new
        // playlist is searched by item and then by uri. Example: the service plays item "b.mp3" at
        // index 2, and the new list has it at 4, so 4 becomes current. A different playlist in the
        // service returns early and is left alone.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureStore();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
     * reapply the effective modes, hand it to the service and rebind the list. LOADED also saves
     * and refreshes the controls, and EXPANDED hides the spinner. NOT_LOADED falls back to
     * expansion. ERROR hides the spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvolix.gas.Audio564862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist was loaded from saved file
                boolean sameService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist currentPlaylist = Audio564862_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    preparePlaylistForService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    savePlaylistState();
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndTitles();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnableHolder != null) {
                                blinkRunnableHolder.stop();
                            }
                        }
                    }
                }
            } else if ("com.torvolix.gas.Audio564862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist was not loaded from saved file, so expand it here
                expandPlaylist();
            } else if ("com.torvolix.gas.Audio564862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // playlist was expanded via PlaylistManager
                boolean sameService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist currentPlaylist = Audio564862_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    preparePlaylistForService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.torvolix.gas.Audio564862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist was saved via PlaylistManager
            } else if ("com.torvolix.gas.Audio564862.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.torvolix.gas.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status arrives as an enum name, and valueOf throws for names that
                    // PlaylistStatus does not define.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564862_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases the type before adding the suffix, so it returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative indexes, which the adapter may report for rows without a position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is the command code read by onContextItemSelected, and its item id is
     * the track index: 6 for track info, 1 to 3 for the sound types, and 4 for share. Invalid
     * indexes get no entries. A null item gets the generic header and no info entry. The ringtone
     * entry also requires a phone.
     */
    @Override
    public final void addTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Entries without a track index, id -1, belong to the superclass.
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Showing the progress dialog is what starts the fetch, because onPrepareDialog reads
            // pendingTrackItem.
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Each sound type first needs permission to modify system settings. Without it, the
            // settings screen route stores the request and resumes it in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(1, itemIndex);
                    } else {
                        handleWriteSettingsRequest(1, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(2, itemIndex);
                    } else {
                        handleWriteSettingsRequest(2, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(3, itemIndex);
                    } else {
                        handleWriteSettingsRequest(3, itemIndex);
                    }
                }
                break;

            // Shares the item's now-playing text as plain text through the system chooser. A
            // missing playlist or item shows an error toast and no chooser.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String sharedText = buildNowPlayingText(item);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Builds a play intent for the service that the cache service fires once the download
            // completes. It carries the track index, player type 0, the playlist id, the manager
            // key prefix, the title and a pending intent that reloads the saved playlist. Each
            // pending intent gets a fresh request code from IdGenerator, so intents built for
            // different tracks do not replace each other.
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if ((item != null) && item.isDownloadable() && !item.source.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.torvolix.gas.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.torvolix.gas.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.torvolix.gas.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.torvolix.gas.extra.PLAYLIST_MANAGER_PREFIX", Audio564862_PlaylistManager.getKeyPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.torvolix.gas.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio564862_PlaylistManager.createLoadIntent(this, "Audio564862_playlist.json");
                        playIntent.putExtra("com.torvolix.gas.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with the auto-play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.torvolix.gas.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.torvolix.gas.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.torvolix.gas.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.torvolix.gas.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without auto-play, either directly or through a DOWNLOAD intent.
            // Live streams and items that are not downloadable are skipped.
            case 12:
                // download only
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if ((item != null) && item.isDownloadable() && !item.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.torvolix.gas.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.torvolix.gas.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.torvolix.gas.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service. Otherwise nothing happens.
            case 13:
                // cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing, so a stale menu on another row does nothing.
            case 16:
                // pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the track playing now, this seeks to the start and resets the stored progress.
            // For any other row, only the stored progress is reset, and only when the cache
            // service is bound. Rows are redrawn only if one of these happened.
            case 18:
                // rewind to the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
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

            // Deletes the cached file directly when bound, or through a DELETE intent otherwise.
            case 19:
                // delete downloaded file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.torvolix.gas.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.torvolix.gas.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 with no playlist.
     * Previous and next send service actions only while the service plays this playlist. Otherwise
     * they just move the local selection and redraw, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.torvolix.gas.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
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
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The order matters. Controls are inflated and wired first, then saved dialog state is
     * restored, then the auto-play flags are read, and only then is the playlist loaded or built.
     * Building it calls refreshPlaylistView, which needs the recycler and these flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio564862_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID as the inflated id means the inflated controls keep the id from their own
            // layout, which onToolbarSwatchReady later looks up.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNames.getStationIndex(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // A pending fetch counts as restoring track info too, which turns off the one-day
            // cache limit for the playlist load below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String infoStatusText = savedInstanceState.getString("StatusText");
            if (infoStatusText != null) {
                setTrackTitleText(infoStatusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The launch extra is honoured only on a fresh creation, so rotating does not replay
            // the requested track.
            pendingAutoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // Unless the manager is already loading, an expandable playlist is loaded from its saved
        // file, accepting a file up to one day old, or with a zero age limit while track info is
        // being restored. A fixed playlist is built right here from the resource arrays.
        if (!Audio564862_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio564862_track_types,
                    R.array.Audio564862_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio564862/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio564862_track_files,
                        R.array.Audio564862_track_titles,
                        R.array.Audio564862_track_descriptions,
                        R.array.Audio564862_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.ownerClass = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, no new load is started and its broadcast will deliver the
            // playlist. On a fresh creation the expandable flag is recomputed, since no saved
            // state supplies it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio564862_track_types,
                        R.array.Audio564862_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio564862_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF is the value applyToolbarColors treats as taking the color from the toolbar
        // theme.
        applyToolbarColors(0xFFFFFFFF);
    }

    /**
     * With the 0xFFFFFFFF value, the primary color comes from the toolbar theme, if one is set,
     * and otherwise keeps its current value. Any other value becomes the primary color directly.
     * The secondary color starts equal to the primary and is blended through the toolbar theme
     * when one exists.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == 0xFFFFFFFF) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                swatch = ThemeUtils.getContextColor(themedContext);
                primaryColor = swatch;
            }
        } else {
            primaryColor = swatch;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            secondaryColor = ThemeUtils.blendColor(themedContext, primaryColor);
        }

        ImageView imageView;

        // music controls play and pause buttons
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        // track title display
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // "Elapsed time" text
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        // music controls prev and next buttons
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // indicator shuffle button
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // "Remaining time" text
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Paints the controls bar with the swatch unless it is 0xFFFFFFFF, then tints the controls
     * from the body text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchBodyText) {
        if (swatch != 0xFFFFFFFF) {
            toolbarSwatch = swatch;
            LinearLayout mediaControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControlsLayout != null) {
                mediaControlsLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColors(swatchBodyText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private boolean playlistExpandable;

    /**
     * The playlist is published as the manager's current one before the save intent starts,
     * because the manager saves whatever it holds as current.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.torvolix.gas.Audio564862.PlaylistManager.action.SAVE", null,
                this, Audio564862_PlaylistManager.class);
        saveIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME", "Audio564862_playlist.json");
        Audio564862_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no usable file
     * exists, for example one older than maxAge.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.torvolix.gas.Audio564862.PlaylistManager.action.LOAD", null,
                this, Audio564862_PlaylistManager.class);
        loadIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME", "Audio564862_playlist.json");
        loadIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with an unexpanded playlist that carries this screen's key, modes and
     * owner. It then sends the resource array ids for expansion, with a save afterwards. The
     * spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.torvolix.gas.Audio564862.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio564862_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio564862/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio564862_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564862_track_files);
        expandIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564862_track_titles);
        expandIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564862_track_descriptions);
        expandIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564862_track_types);
        expandIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.FILENAME", "Audio564862_playlist.json");
        expandIntent.putExtra("com.torvolix.gas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }



    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.torvolix.gas.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torvolix.gas.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. Auto-play then
     * runs once the service is known: a pending index, or else track 0 when autoPlayPending is
     * set. It starts only if the service is stopped, or paused on a different playlist. The
     * pending index is consumed even when playback is not allowed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio564862));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayIndex >= 0) {
                boolean playingSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (
                        audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)
                        ) {
                    playTrackAt(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playingSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (
                        audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)
                        ) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Below Android 6.0, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }

    /**
     * The refresh item is kept only when refreshNeeded is set, and its reference is stored for the
     * spinner. A spinner requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the effective modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private MenuItem refreshMenuItem;

    /**
     * Clearing the action view restores the normal refresh icon. The deferred spinner request is
     * also dropped.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without the menu item, the request is only remembered, and onCreateOptionsMenu shows the
     * spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        switch (item.getItemId()) {
            // Shuffle entries report unhandled, so super.onOptionsItemSelected also receives them
            // after the mode changes. Repeat entries need a playlist, and without one they are
            // passed to super unchanged.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Prefers the service's title, unless it is the no-track text, followed by the current
            // item's uri when shareable. Without a service track, the playlist's current item is
            // used. If the text is still empty, it falls back to the station name.
            case R.id.share: {
                String sharedText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getTitle();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        sharedText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem;
                    if (((currentItem = audioService.getCurrentItem()) != null) && currentItem.isShareable()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    sharedText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                break;
            }

            // The list position is saved before expansion, so restoreListPosition can return to it
            // after refreshPlaylistView rebinds the new playlist.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                itemHandled = false;
                break;
        }
        return itemHandled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Saves the list position on every pause, so the scroll position survives leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Binds the audio service only if neither bound nor binding, and binds the cache service if
     * not bound. The three local receivers are registered once each and set to null again in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.torvolix.gas.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.torvolix.gas.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceIntentFilter = new IntentFilter("com.torvolix.gas.broadcast.STATE_CHANGED");
            serviceIntentFilter.addAction("com.torvolix.gas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("com.torvolix.gas.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("com.torvolix.gas.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("com.torvolix.gas.broadcast.ERROR");
            serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvolix.gas.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torvolix.gas.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.torvolix.gas.Audio564862.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.torvolix.gas.Audio564862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.torvolix.gas.Audio564862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.torvolix.gas.Audio564862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.torvolix.gas.Audio564862.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        updateSeekBarAndTitles();

    }

    /**
     * An expandable playlist is saved unless the manager is already saving. The sync task is
     * cancelled, both services are unbound, and the receivers are unregistered. View caches are
     * set to null so they are looked up fresh after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio564862_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * After coming back, an expandable playlist is refreshed according to the manager's last
     * status: expanded again if it was EXPANDED, or reloaded with a one-day limit if it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio564862_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A running info loader is cancelled before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The info dialog's view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields. Both OK and cancel end the showing state.
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running loader and removes the dialog,
                // so the next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog, so the description reopens at the same
        // place after rotation.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Does nothing until the elapsed time view has been found. The view is made visible before the
     * blink cycle continues.
     */
    private void startBlinking() {
        if (blinkRunnableHolder != null) {
            if ((timeCurrentView != null)) {
                blinkRunnableHolder.start();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean blinkVisible = false;

    /**
     * Without a service on this playlist, the bar is disabled and every text is reset to zero or
     * the no-track string. Otherwise the bar range is the track duration, a placeholder title is
     * replaced by the service's title, and polling starts while playing. The seek listener
     * forwards user drags to the service only while it plays this playlist.
     */
    private void updateSeekBarAndTitles() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getTitle());
                    }
                    int position = audioService.getPosition();

                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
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
     * Records the text in statusText even when the view is missing, so the value is still saved
     * and compared correctly.
     */
    void setTrackTitleText(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the playback state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Runs on a background thread and returns whether any cache entry changed. An item flagged
         * as cached loses the flag unless Wi-Fi is connected and its file exists. An unflagged
         * DOWNLOADED item gains the flag under those conditions, or drops back to NONE otherwise.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                boolean mobileConnected = NetworkUtils.isMobileConnected();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in as current, so no
                    // item here matches.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.matches(currentItem);
                        if (audioCacheService.isItemDownloaded(url)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(url);
                            // An item marked cached loses that mark when Wi-Fi is not connected or
                            // its file is missing.
                            if (cacheItem.flagged) {
                                if (!(wifiConnected && cachedFileExists(cacheItem.filename))) {
                                    audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                if (wifiConnected && cachedFileExists(cacheItem.filename)) {
                                    audioCacheService.setItemFlag(url, true);
                                } else {
                                    audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status state = cacheItem.state;
                            // Queued downloads are restarted only on a mobile connection, and
                            // never for live streams.
                            if (mobileConnected && (state == CacheItem.Status.QUEUED)) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    audioCacheService.downloadFile(item.uri);
                                }
                            } else if (((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING))
                                    && (!playingThisPlaylist || !isCurrent)) {
                                audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Otherwise its status is left alone.
                        if (playingThisPlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                audioCacheService.setItemStatus(url, audioService.isStreaming()
                                        ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags and downloaded states are
                    // reconciled, and playback states are left untouched.
                    int count = playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (audioCacheService.isItemDownloaded(url)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(url);
                            if (cacheItem.flagged) {
                                if (wifiConnected && cachedFileExists(cacheItem.filename)) {
                                    continue;
                                }
                                audioCacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiConnected && cachedFileExists(cacheItem.filename)) {
                                    audioCacheService.setItemFlag(url, true);
                                } else {
                                    audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn on the main thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
