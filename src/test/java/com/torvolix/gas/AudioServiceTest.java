/*
 * Drives AudioService through its own intents on a Host-built device where every source plays for
 * Host.DURATION_MS. Intents are either passed straight to onStartCommand or queued with
 * startService. Queued intents are delivered by host.runUntil and host.advance, which also move
 * the looper clock so that tracks end. ERROR broadcasts are collected in order into errors, and
 * the tests wait on its size. Lists come from PlaylistTest.list with the id "Owner", so any other
 * id names a list the service does not hold.
 */
package com.torvolix.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * AudioService's rules on its own intents: a PLAY of a list it does not hold, the end of a track under each repeat
 * mode, and sources that cannot be played.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    Host host;
    AudioService audio;
    final List<String> errors = new ArrayList<String>();

    @Before
    public void open() throws Exception {
        host = new Host();
        audio = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.torvolix.gas.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.torvolix.gas.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /**
     * Builds a PLAY intent addressed to AudioService; startService only queues it until Host
     * delivers it.
     */
    Intent play(int index) {
        return new Intent("com.torvolix.gas.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.torvolix.gas.extra.TRACK_INDEX", index);
    }

    void assertPlaying(int index) {
        // The state's name is the failure message, so a failed check shows where playback stood.
        assertTrue(audio.getState().name(), audio.isPlaying());
        assertEquals(index, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playsATrackOfAnotherListOnceItsManagerLoadsIt() throws Exception {
        Playlist saved = PlaylistTest.list("asset:audio_1.mp3", "asset:audio_2.mp3");
        saved.id = "Saved";
        // The list that the PLAY below asks for exists only in saved.json, under the id "Saved".
        new Playlist.PlaylistFileIo(saved).save(host.app, "saved.json");
        audio.setPlaylist(PlaylistTest.list("asset:audio_1.mp3"));

        // Called directly, so the intent is handled at once. Its PendingIntent carries the
        // manager's LOAD for saved.json, which Host delivers when it is fired.
        audio.onStartCommand(play(1).putExtra("com.torvolix.gas.extra.PLAYLIST_ID", "Saved").putExtra(
                "com.torvolix.gas.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio564848_PlaylistManager.createLoadIntent(host.app, "saved.json"), 0)), 0, 1);
        // a list loaded for no one is not taken
        Playlist other = PlaylistTest.list("asset:audio_1.mp3");
        other.id = "Other";
        // A loaded list whose id is not the requested "Saved" has to be ignored.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.hasTrack());
        // After the looper runs, the service still has no track and keeps its own "Owner" list.
        assertEquals("Owner", audio.getPlaylist().id);

        // runUntil delivers the pending load, and playback starts on the loaded list at track 1,
        // titled by its uri.
        host.runUntil("the saved list's track", () -> audio.isPlaying());
        assertEquals("Saved", audio.getPlaylist().id);
        assertPlaying(1);
        assertEquals("audio_2.mp3", audio.getTitle());
    }

    @Test
    public void goesOnAtTheEndOfATrackByRepeatMode() {
        Playlist playlist = PlaylistTest.list("asset:audio_1.mp3", "asset:audio_2.mp3");
        audio.setPlaylist(playlist);
        host.app.startService(play(0));
        host.runUntil("playing", () -> audio.isPlaying());

        // The extra second beyond the track length covers the player's preparation, so track 0 has
        // ended and the list has moved to track 1.
        host.advance(Host.DURATION_MS + 1000);
        assertPlaying(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // At the last track, ALL_TRACKS wraps to track 0, and ONE_TRACK then replays track 0.
        host.advance(Host.DURATION_MS);
        assertPlaying(0);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        host.advance(Host.DURATION_MS);
        assertPlaying(0);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // OFF moves from track 0 to track 1, and the end of that last track stops playback.
        host.advance(Host.DURATION_MS);
        assertPlaying(1);
        host.advance(Host.DURATION_MS);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void reportsSourcesItCannotPlayAsErrors() {
        String bad = StandInServer.BASE_URL + "/bad";
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, 50);
        // The bad source fails 100 ms into playback with what MEDIA_ERROR_UNKNOWN (1) and extra
        // MEDIA_ERROR_IO (-1004), the pair the message below shows.
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Sources are compared as DataSource values, so only the exact bad URL gets the failing
        // info and every other source plays normally.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(bad))
                ? broken : new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, 50));
        // The asset does not exist, so the first failure comes before any player error.
        audio.setPlaylist(PlaylistTest.list("asset:missing.mp3", "stream:" + bad));

        host.app.startService(play(0));
        host.runUntil("the missing asset's error", () -> errors.size() == 1);
        assertTrue(errors.get(0), errors.get(0).contains("missing.mp3"));
        host.app.startService(play(1));
        host.runUntil("the player's error", () -> errors.size() == 2);
        // The player error is reported as the URL followed by what and extra in brackets, and
        // playback ends Stopped.
        assertEquals("Unable to play " + bad + " (1, -1004)", errors.get(1));
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    }
}
