/*
 * Keeps one MediaPlayer and a playback state of Stopped, Preparing, Playing or Paused; every
 * change of state is broadcast and copied into the playlist. A PLAY command either plays a track
 * of the playlist it holds or, for another playlist id, saves a pending index and fires a load
 * intent; the manager later calls onPlaylistLoaded, which moves to the main thread and plays that
 * track. play resets the player, chooses an asset, a cached file or the URL, and prepares
 * asynchronously. The prepared listener seeks to startIndex and starts, and the completion
 * listener moves on according to the repeat mode. halt clears the track, leaves the foreground and
 * calls stopSelf.
 */
package com.torvolix.gas;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: a bundled asset from the playlist's folder, a
 * remote file from the audio cache once it is downloaded there, anything else from its URL. The
 * screens bind it, hand it their playlist and send it the transport actions; it reports back with
 * local broadcasts. While a track plays it runs in the foreground.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The cache file every audio screen makes current in AudioCacheService
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final int NOTIFICATION_ID = 1;

    /**
     * The live instance, for the statics the playlist managers call from their worker threads
     */
    private static volatile AudioService instance;

    /**
     * Position in ms at which the next track starts
     */
    public int startIndex;

    /**
     * Moves the static callbacks onto the main thread, where every other field of the service is
     * read and written.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String title = "";
    /**
     * Set only when play falls back to the item's URL because no cached file is found.
     */
    private boolean streaming;
    /**
     * Restart flag for the next command: a PLAY of the paused track restarts it instead of resuming
     * it. Every command clears it.
     */
    private boolean autoPlay;

    /**
     * Set while the playlist with this id is being loaded by its manager, so that its track
     * pendingIndex plays once onPlaylistLoaded delivers it
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Seeks only for a positive start position, then clears it so the next track starts at
            // 0.
            if (startIndex > 0) {
                mediaPlayer.seekTo(startIndex);
            }
            startIndex = 0;
            start();
        }
    };

    /**
     * At the end of a track: the same one again with ONE_TRACK, else the next one in play order.
     * Past the last track only ALL_TRACKS goes on, from the first.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // A screen may have handed over no playlist meanwhile.
            if (playlist == null) {
                stop();
                return;
            }
            int index = playlist.getCurrentIndex();
            if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                // restart is true, so the finished track is prepared again rather than resumed.
                play(index, true);
            } else {
                playlist.advance(Playlist.AdvanceSource.MANUAL);
                // Stops only when advance left the index where it was and repeat is not
                // ALL_TRACKS.
                if ((playlist.getCurrentIndex() != index) || (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS)) {
                    play(playlist.getCurrentIndex(), true);
                } else {
                    stop();
                }
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            fail("Unable to play " + title + " (" + what + ", " + extra + ")");
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    /**
     * A manager has loaded a saved playlist. If the service waits for it, it takes the playlist and
     * plays the track it was asked for. Called on the manager's worker thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A load that finishes after another PLAY changed or cleared pendingPlaylistId
                    // is ignored.
                    if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(playlist.id)) {
                        service.pendingPlaylistId = null;
                        service.playlist = playlist;
                        service.play(service.pendingIndex, true);
                    }
                }
            });
        }
    }

    /**
     * A manager has expanded a playlist; the argument is the list before the expansion. If the
     * service holds that list with no track loaded, it lets it go, so that the next screen hands
     * over the expanded one. A track that is loaded keeps playing until a screen does so.
     * Called on the manager's worker thread.
     */
    public static void onPlaylistExpanded(final Playlist originalPlaylist) {
        final AudioService service = instance;
        if (service != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if ((service.playlist != null) && service.playlist.isSamePlaylist(originalPlaylist)
                            && (service.state == PlaybackState.Stopped)) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A track is loaded: preparing, playing or paused
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * The current track comes from the network, not from a bundled or cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Position in ms, -1 when no track is prepared
     */
    public int getPosition() {
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) {
            // The player reports position and duration only once prepared, so Preparing and
            // Stopped return -1.
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Duration in ms, -1 when no track is prepared
     */
    public int getDuration() {
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) {
            return player.getDuration();
        }
        return -1;
    }

    public void seekTo(int positionMs) {
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) {
            // The broadcast carries the requested position, not the position the player finally
            // lands on.
            player.seekTo(positionMs);
            Intent intent = new Intent("com.torvolix.gas.broadcast.POSITION_CHANGED");
            intent.putExtra("com.torvolix.gas.extra.SEEK_POSITION", positionMs);
            broadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The item loaded in the player, null when stopped
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // Repeat and shuffle are the playlist's.

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return "com.torvolix.gas.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.torvolix.gas.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.torvolix.gas.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.torvolix.gas.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.torvolix.gas.audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Cache maps build their directory from NetworkUtils.context, so it is set here, before
        // any track can play.
        NetworkUtils.context = getApplicationContext();

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);

        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback", getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so static callbacks that arrive later find no service.
        instance = null;
        player.release();
        super.onDestroy();
    }

    /**
     * PLAY plays TRACK_INDEX of the playlist. When it names another playlist (PLAYLIST_ID), as the
     * cache's autoplay intent does, that playlist is loaded through PLAYLIST_LOAD_INTENT first.
     * PAUSE, STOP, PREVIOUS and NEXT act on the playlist held. START (bind only) does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // autoPlay is read and cleared before any branch, so it affects only this one command,
        // whatever its action.
        boolean restart = autoPlay;
        autoPlay = false;

        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.torvolix.gas.extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra("com.torvolix.gas.extra.PLAYLIST_ID");

            // A missing or different held playlist leads to loading; when the id matches, the
            // track plays from the held list.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                PendingIntent loadIntent = intent.getParcelableExtra("com.torvolix.gas.extra.PLAYLIST_LOAD_INTENT");
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // The title can be shown while the playlist loads.
                if (intent.hasExtra("com.torvolix.gas.extra.TITLE")) {
                    title = intent.getStringExtra("com.torvolix.gas.extra.TITLE");
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending request, and nothing plays.
                    pendingPlaylistId = null;
                }
            } else {
                play(index, restart);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE acts only while Playing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // restart is forced, so a paused track at the new index is prepared again instead
                // of resumed.
                play(playlist.getCurrentIndex(), true);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceSource.MANUAL);
                play(playlist.getCurrentIndex(), true);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Makes the track at index current and prepares it; it starts once prepared. The paused
     * current track is resumed instead, unless restart is set.
     */
    private void play(int index, boolean restart) {
        // With no playlist or a null item, this returns before changing the current index or the
        // state.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);

        // For example, PLAY of index 2 while track 2 is paused and restart is false resumes at its
        // position; because matching is by uri, the same uri at another index also resumes.
        if (!restart && (state == PlaybackState.Paused) && item.matches(currentItem)) {
            start();
            return;
        }

        // reset brings the player back to the idle state, which setDataSource requires.
        player.reset();
        currentItem = item;
        title = item.title;
        streaming = false;
        try {
            if (item.isAsset()) {
                // Assets lie in the playlist's folder when it has one, e.g. "music/a.mp3".
                String path = item.uri;
                if ((playlist.folder != null) && (playlist.folder.length() > 0)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The caller owns the AssetFileDescriptor, so it is closed as soon as
                // setDataSource returns.
                descriptor.close();
            } else {
                String cachedPath = getCachedPath(item);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
        } catch (IOException e) {
            // A failure while opening the asset or setting the source halts playback and reports
            // the exception text.
            fail(e.toString());
            return;
        }

        // Preparing is broadcast before prepareAsync, so the screens see it before the prepared
        // listener can fire.
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.torvolix.gas.broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText(title);
        // Returns at once; the prepared listener starts playback, or the error listener fails it.
        player.prepareAsync();
    }

    /**
     * The file of a downloadable item that AudioCacheService holds in its current cache, or null
     */
    private String getCachedPath(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Only remote files are looked up, and only in the map registered as audio_cache.dat.
        if (item.isDownloadable() && (cacheMap != null) && cacheMap.isCached(item.uri)) {
            String path = cacheMap.getPath(item.uri);
            // A flagged record whose file is gone falls back to streaming from the URL.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void start() {
        player.start();
        setState(PlaybackState.Playing);
        // Each start posts the foreground notification again with the current title, so both
        // resuming and a new track refresh it.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    private void stop() {
        halt();
        // Only a plain stop clears the now-playing text; fail sends ERROR instead.
        broadcastNowPlayingText("");
    }

    /**
     * Stops with an ERROR broadcast, whose message the screens show as the title.
     */
    private void fail(String message) {
        halt();
        Intent intent = new Intent("com.torvolix.gas.broadcast.ERROR");
        intent.putExtra("com.torvolix.gas.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    /**
     * Unloads the track and leaves the foreground. The service ends once no screen is bound.
     */
    private void halt() {
        player.reset();
        currentItem = null;
        title = "";
        streaming = false;
        // Passing true also removes the playback notification.
        stopForeground(true);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * The playlist keeps a copy of the state.
     */
    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent("com.torvolix.gas.broadcast.STATE_CHANGED");
        intent.putExtra("com.torvolix.gas.extra.STATE", state.name());
        // PLAYER_TYPE is always STREAM's ordinal here, whatever the source of the track.
        intent.putExtra("com.torvolix.gas.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent("com.torvolix.gas.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.torvolix.gas.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach receivers in this process only.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
