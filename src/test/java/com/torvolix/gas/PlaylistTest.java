/*
 * Checks Playlist's cursor, shuffle order, saved file and feed expansion on lists that list and
 * feed build in memory. Other tests reuse both helpers. list turns "type:uri" strings into a built
 * list whose id is "Owner". feed wraps one podcast URL that is fetched over HTTP during expansion.
 * The feed bodies are served by Pages servers, which are stopped after each test.
 */
package com.torvolix.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Playlist's rules: the cursor at the ends under each repeat mode, the shuffle order, the saved file and the feed
 * expansion's failures.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every advance in these tests is a manual one.
     */
    static final Playlist.AdvanceSource NEXT = Playlist.AdvanceSource.MANUAL;

    /** A list of "type:uri" entries, each titled by its uri, on its first track. */
    static Playlist list(String... entries) {
        String[] types = new String[entries.length];
        String[] files = new String[entries.length];
        for (int index = 0; index < entries.length; index++) {
            types[index] = entries[index].split(":", 2)[0];
            files[index] = entries[index].split(":", 2)[1];
        }
        // Each uri serves as file, title and description alike, and "Owner" is the id other tests
        // check for.
        return new Playlist.PlaylistExpander("Owner", "list").expand(files, files, files, types).build();
    }

    static Playlist feed(String url) {
        // A null result from build() marks a feed that could not be expanded, as the tests below
        // check.
        return new Playlist.PlaylistExpander("Owner", "list").expand(new String[] {url}, new String[] {"Feed"},
                new String[] {""}, new String[] {"podcast"}).build();
    }

    @After
    public void stopPages() {
        Pages.stopAll();
    }

    @Test
    public void stopsOrWrapsAtTheEndsByRepeatMode() {
        Playlist playlist = list("asset:a", "asset:b", "asset:c");
        // From -1, previous() lands on track 0.
        playlist.setCurrentIndex(-1);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF,
                Playlist.RepeatMode.ONE_TRACK}) {
            playlist.repeatMode = mode;
            playlist.setCurrentIndex(0);
            // At track 0, previous stays at 0 under both OFF and ONE_TRACK.
            playlist.previous();
            assertEquals(mode.name(), 0, playlist.getCurrentIndex());
            // A manual advance moves on even under ONE_TRACK.
            playlist.advance(NEXT);
            assertEquals(mode.name(), 1, playlist.getCurrentIndex());
            playlist.setCurrentIndex(2);
            // At the last track, 2, advance stays at 2 without ALL_TRACKS.
            playlist.advance(NEXT);
            assertEquals(mode.name(), 2, playlist.getCurrentIndex());
        }
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: forward from 2 to 0, then back from 0 to 2.
        playlist.advance(NEXT);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndPreviousRetracesIt() {
        Playlist playlist = list("asset:a", "asset:b", "asset:c", "asset:d", "asset:e", "asset:f");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(-1);
        List<Integer> played = new ArrayList<Integer>();
        // Seven advances over six tracks: the first six visit every track once, and the seventh
        // stays on the last because repeat is off.
        for (int step = 0; step < 7; step++) {
            playlist.advance(NEXT);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(played.toString(), 6, new HashSet<Integer>(played.subList(0, 6)).size());
        assertEquals(played.get(5), played.get(6));
        // previous walks back through the shuffle order: steps 4 to 0 revisit played[4] down to
        // played[0], and step -1 stays on played[0].
        for (int step = 4; step >= -1; step--) {
            playlist.previous();
            assertEquals(played.get(Math.max(step, 0)).intValue(), playlist.getCurrentIndex());
        }
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, previous from the first track of the order wraps to its last,
        // played[5].
        playlist.previous();
        assertEquals(played.get(5).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void savedFileKeepsModesCursorAndSourcesAndGarbageFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One source of each kind, the last an http file that must count as downloadable.
        Playlist playlist = list("asset:a.mp3", "stream:http://h/live", "file:http://h/b.mp3");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // A changed artist must survive the save as well.
        playlist.getItem(2).artist = "Artist";
        new Playlist.PlaylistFileIo(playlist).save(context, "kept.json");

        Playlist.PlaylistFileIo loader = new Playlist.PlaylistFileIo();
        loader.load(context, "kept.json");
        Playlist loaded = loader.getPlaylist(context);
        // The loaded list must match the original both as the same list and in content.
        assertTrue(loaded.isSamePlaylist(playlist) && loaded.isEquivalentTo(playlist));
        assertEquals("ALL_TRACKS SHUFFLE 2", loaded.repeatMode + " " + loaded.shuffleMode + " "
                + loaded.getCurrentIndex());
        assertTrue(loaded.getItem(0).isAsset() && loaded.getItem(1).source.isLive()
                && loaded.getItem(2).isDownloadable());
        assertEquals("Artist", loaded.getItem(2).artist);

        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "garbage.json"))) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistFileIo();
        loader.load(context, "garbage.json");
        // The failed load is flagged and yields no playlist.
        assertTrue(loader.isFailed());
        assertNull(loader.getPlaylist(context));
    }

    @Test
    public void expandsOnlyReadableFeedsAndItemsWithAnEnclosure() throws Exception {
        // A 404 page and a malformed feed both give no list.
        assertNull(feed(Pages.serve(404, "text/html", "gone") + "/feed.xml"));
        assertNull(feed(Pages.serve(200, "application/rss+xml", "<rss><item><title>x</item></rss>") + "/feed.xml"));

        // Of the two items, only the one with an enclosure is kept, as a downloadable track.
        Playlist expanded = feed(Pages.serve(200, "application/rss+xml", "<rss><channel>"
                + "<item><title>Kept</title><enclosure url=\"http://h/1.mp3\"/></item>"
                + "<item><title>No audio</title></item></channel></rss>") + "/feed.xml");
        assertEquals(1, expanded.size());
        assertEquals("Kept", expanded.getItem(0).title);
        assertTrue(expanded.getItem(0).isDownloadable());

        // only a podcast entry makes a list expandable
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.activity_000_classes,
                R.array.activity_000_classes));
    }
}
