/*
 * Exercises the eight N_PlaylistManager services, each chosen by screen name. Their actions and
 * broadcasts carry the screen name, while all their extras share one prefix. A test registers a
 * receiver with listen, queues intents with send or startService, and lets host.runUntil deliver
 * them until the wanted broadcast is recorded. A manager's current playlist is set through its
 * static setCurrentPlaylist, and saved files are checked in the app's files directory. Receivers
 * stay registered for the whole test, so broadcasts from every screen listened to land in the one
 * list.
 */
package com.torvolix.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist managers whose screens are not in this program, started by their own intents: each path that differs
 * (LOAD missing, fresh and stale; EXPAND from the stand-in's feed and saved; SAVE; CANCEL) once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    static final String EXTRA = "com.torvolix.gas.PlaylistManager.extra.";
    /**
     * Each name N maps to the class N_PlaylistManager and to actions under
     * com.torvolix.gas.N.PlaylistManager.
     */
    static final String[] SCREENS = {"Audio564848", "Audio564862", "Audio564866", "Audio564897", "Audio564910",
            "Audio564924", "Audio564943", "Audio630730"};

    Host host;
    final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void open() throws Exception {
        host = new Host();
    }

    /** Records the manager's broadcasts as "NAME" or "NAME STATUS". */
    void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction("com.torvolix.gas." + screen + ".PlaylistManager.broadcast." + name);
        }
        // A filter must list every category an intent carries, so the default category is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, a broadcast ending in .PLAYLIST_NOT_LOADED with STATUS NOT_FOUND is
                // recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(status == null ? name : name + " " + status);
            }
        }, filter);
    }

    void send(Class<?> manager, String screen, String action, Intent extras) {
        // The extras are copied from the given intent, and the action is named after the screen,
        // for example com.torvolix.gas.Audio564866.PlaylistManager.action.EXPAND.
        Intent intent = new Intent(extras).setAction("com.torvolix.gas." + screen + ".PlaylistManager.action." + action)
                .setClass(host.app, manager);
        // This only queues the intent; Host delivers it inside runUntil, in the order the intents
        // were sent.
        host.app.startService(intent);
    }

    static Class<?> manager(String screen) throws ClassNotFoundException {
        // For example, "Audio564910" gives com.torvolix.gas.Audio564910_PlaylistManager; an
        // unknown name throws ClassNotFoundException.
        return Class.forName("com.torvolix.gas." + screen + "_PlaylistManager");
    }

    /**
     * Every manager is given the Audio564862 arrays, and SAVE_AFTER_EXPANDING makes a finished
     * expansion also write the named file.
     */
    Intent expand(String file) {
        return new Intent().putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio564862_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio564862_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio564862_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio564862_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The unexpanded list built from the same arrays, set as a manager's current playlist before
     * EXPAND or SAVE.
     */
    static Playlist template(Context context) {
        return new Playlist.PlaylistExpander(context).withResources(context, R.array.Audio564862_track_files,
                R.array.Audio564862_track_titles, R.array.Audio564862_track_descriptions,
                R.array.Audio564862_track_types).build();
    }

    @Test
    public void expandsTheFeedSavesAndLoadsFreshOrStale() {
        listen("Audio564866");
        Audio564866_PlaylistManager.setCurrentPlaylist(template(host.app));
        send(Audio564866_PlaylistManager.class, "Audio564866", "EXPAND", expand("list.json"));
        // Saving comes after expanding, so once PLAYLIST_SAVED is seen, PLAYLIST_EXPANDED should
        // already be recorded.
        host.runUntil("expanded and saved", () -> broadcasts.contains("PLAYLIST_SAVED"));
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
        // The expanded list has five items, the last one titled "Episode Two", and the file has
        // been written.
        assertEquals(5, Audio564866_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("Episode Two", Audio564866_PlaylistManager.getCurrentPlaylist().getItem(4).title);
        assertTrue(new File(host.app.getFilesDir(), "list.json").exists());

        // Cleared, so the count after LOAD can only come from the file.
        Audio564866_PlaylistManager.setCurrentPlaylist(null);
        send(Audio564866_PlaylistManager.class, "Audio564866", "LOAD", new Intent()
                .putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L));
        host.runUntil("loaded", () -> broadcasts.contains("PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.FRESH, Audio564866_PlaylistManager.getStatus(new ContextWrapper(host.app)));
        assertEquals(5, Audio564866_PlaylistManager.getCurrentPlaylist().size());

        // A different manager loads the same file and reports under its own broadcast names.
        listen("Audio564848");
        // The file is made two hours old (7200000 ms) and the max age is 1 ms, so this load must
        // find it STALE.
        new File(host.app.getFilesDir(), "list.json").setLastModified(System.currentTimeMillis() - 7200000L);
        send(Audio564848_PlaylistManager.class, "Audio564848", "LOAD", new Intent()
                .putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        // The threshold counts the EXPANDED, SAVED and LOADED entries from the first part, so a
        // fourth entry is this manager's answer.
        host.runUntil("loaded stale", () -> broadcasts.size() > 3);
        assertEquals(PlaylistStatus.STALE, Audio564848_PlaylistManager.readStatus(new ContextWrapper(host.app)));
    }

    @Test
    public void loadsNothingFromAMissingFile() {
        listen("Audio564848");
        // createLoadIntent builds the LOAD intent for the named file, and none.json does not
        // exist.
        host.app.startService(Audio564848_PlaylistManager.createLoadIntent(host.app, "none.json"));
        host.runUntil("not loaded", () -> !broadcasts.isEmpty());
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", broadcasts.get(0));
    }

    @Test
    public void savesTheCurrentPlaylist() {
        listen("Audio564910");
        Audio564910_PlaylistManager.setCurrentPlaylist(template(host.app));
        send(Audio564910_PlaylistManager.class, "Audio564910", "SAVE",
                new Intent().putExtra(EXTRA + "FILENAME", "saved.json"));
        host.runUntil("saved", () -> broadcasts.contains("PLAYLIST_SAVED"));
        assertTrue(new File(host.app.getFilesDir(), "saved.json").length() > 0);
    }

    @Test
    public void cancelStopsAnExpansion() {
        listen("Audio564910");
        Audio564910_PlaylistManager.setCurrentPlaylist(template(host.app));
        send(Audio564910_PlaylistManager.class, "Audio564910", "EXPAND", expand("cancelled.json"));
        // Both intents are queued and delivered in order, so the cancel follows the expansion
        // request.
        send(Audio564910_PlaylistManager.class, "Audio564910", "CANCEL", new Intent());
        // The expansion ends in ERROR CANCELLED_EXPANDING, and the target file is never saved.
        host.runUntil("cancelled", () -> broadcasts.contains("ERROR CANCELLED_EXPANDING"));
        assertTrue(!new File(host.app.getFilesDir(), "cancelled.json").exists());
    }

    @Test
    public void aFileThatIsNoPlaylistIsALoadError() throws Exception {
        // One file that is not a playlist, loaded by each of the eight managers in turn.
        Files.write(new File(host.app.getFilesDir(), "broken.json").toPath(), "not a playlist".getBytes("UTF-8"));
        for (String screen : SCREENS) {
            // Cleared for each screen, so entry 0 is this manager's first answer; receivers for
            // earlier screens do not match this screen's actions.
            broadcasts.clear();
            listen(screen);
            send(manager(screen), screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "broken.json"));
            host.runUntil(screen + " not loaded", () -> !broadcasts.isEmpty());
            // The screen name is the failure message, so a failure shows which manager differed.
            assertEquals(screen, "PLAYLIST_NOT_LOADED ERROR_LOADING", broadcasts.get(0));
        }
    }

    @Test
    public void aCancelBeforeTheExpansionIsReportedOnce() throws Exception {
        for (String screen : SCREENS) {
            broadcasts.clear();
            listen(screen);
            // The class is chosen by name, so setCurrentPlaylist is called through reflection.
            manager(screen).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, template(host.app));
            // CANCEL is sent before EXPAND, yet the expansion still has to report its
            // cancellation, and only once.
            send(manager(screen), screen, "CANCEL", new Intent());
            send(manager(screen), screen, "EXPAND", expand(screen + ".json"));
            // a later intent's result shows that the expansion has said all it has to say
            send(manager(screen), screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json"));
            host.runUntil(screen + " cancelled", () -> broadcasts.contains("ERROR CANCELLED_LOADING"));
            // Exactly two entries are expected: the expansion's cancellation, then the LOAD of a
            // missing file, which reports CANCELLED_LOADING instead of NOT_FOUND.
            assertEquals(screen, Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), broadcasts);
        }
    }
}
