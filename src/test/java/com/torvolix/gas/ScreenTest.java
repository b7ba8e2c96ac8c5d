/*
 * Abstract Robolectric base that each concrete screen test extends by supplying screen(), and
 * fileInfo() where the info dialog shows other text. Before every test, open() builds a Host and
 * launches the screen through start() with a launcher-style intent. It then waits until the
 * playlist's RecyclerView holds ROWS children. The fields host, controller and activity are shared
 * by all helpers, so a test that recreates or restarts the screen must reassign activity (and
 * controller where it keeps using it) itself. Helpers act as a user would, through row clicks,
 * context menu items found by group id and options menu clicks, then call host.advance or
 * host.runUntil before asserting.
 */
package com.torvolix.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * GUIDE's jobs 1 to 9, one short test a job, on a screen started from its launcher entry with the app's own classes
 * joined as the app joins them. Each screen's test class names its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public abstract class ScreenTest {

    /**
     * Number of rows the tests expect; start() waits for exactly this many RecyclerView children,
     * and a RecyclerView counts only rows it has laid out, so every row must fit the 360x720 dp
     * screen.
     */
    static final int ROWS = 5;
    /**
     * Index of the row whose info dialog the tests expect to show "Live Tone" instead of a file's
     * tag.
     */
    static final int STREAM_ROW = 2;
    /**
     * Index of the first episode row; tests also use EPISODE_ROW + 1 as the following episode, and
     * after a reload this row must read "Episode One".
     */
    static final int EPISODE_ROW = 3;

    /**
     * Created fresh in open() for each test; helpers read the application (host.app) and service
     * instances from it.
     */
    Host host;
    /**
     * Controller of the screen under test; tests that recreate through it or start a new screen
     * assign it again when they keep using it.
     */
    ActivityController<? extends Activity> controller;
    /**
     * The instance every helper (row, text, menu, rowMenu, modes) acts on; after recreate() or a
     * restart it must be reassigned, or helpers keep working on the destroyed screen.
     */
    Activity activity;

    /**
     * Besides the class to launch, its simple name picks the title resource
     * (<name>_activity_title) and the saved playlist file (<name>_playlist.json) the tests check.
     */
    abstract Class<? extends Activity> screen();

    /** A text the info dialog shows for the first bundled track: its artist tag, where the screen shows tags. */
    String fileInfo() {
        // Tests only check that the dialog texts contain this string, so a subclass overrides it
        // when its dialog shows something else.
        return "Torvolix";
    }

    @Before
    public void open() throws Exception {
        // Must come before start(), which builds its intent from host.app.
        host = new Host();
        controller = start();
        activity = controller.get();
    }

    ActivityController<? extends Activity> start() {
        return start(new Intent());
    }

    /** Starts the screen from its launcher entry, the launching intent carrying these extras. */
    ActivityController<? extends Activity> start(Intent extras) {
        // The copy constructor keeps the given extras (such as AutoPlayTrack); action, category
        // and explicit class are then set, so the screen gets a launcher tap's intent plus those
        // extras.
        Intent launcher = new Intent(extras).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, screen());
        // setup() runs create, start, postCreate, resume and visible, so the screen is resumed
        // before the wait.
        ActivityController<? extends Activity> started = Robolectric.buildActivity(screen(), launcher).setup();
        // Reads the rows through the new controller, not the activity field, which still holds the
        // previous screen or nothing at this point.
        host.runUntil("the expanded playlist", () -> list(started.get()).getChildCount() == ROWS);
        return started;
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int index) {
        // findViewByPosition gives null for a position that is not laid out, so indices must stay
        // within the ROWS rows start() waited for.
        return list(activity).getLayoutManager().findViewByPosition(index);
    }

    String text(int id) {
        // Throws ClassCastException when the id is not a TextView, and NullPointerException when
        // the current activity lacks it.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    /** The row's context menu item of that group, as a long press would show it; null when not offered. */
    MenuItem rowMenu(int index, int group) {
        // Builds the menu directly instead of simulating a long press: createContextMenu lets the
        // row's registered listeners fill it. The first item in the wanted group is returned.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void chooseRowMenu(int index, int group) {
        // A null from rowMenu is passed on unchecked, so callers must choose groups the row
        // offers.
        activity.onContextItemSelected(rowMenu(index, group));
        // The same short advance as menu() follows, so work the choice posts can run before the
        // caller's next step.
        host.advance(100);
    }

    void menu(int id) {
        // Goes through the activity's options-menu handling, as a tap on the toolbar or overflow
        // would.
        shadowOf(activity).clickMenuItem(id);
        host.advance(100);
    }

    SharedPreferences modes() {
        // The file name is fixed to AudioActivity's whatever screen() returns, so every screen is
        // expected to keep its shuffle and repeat modes in this one file.
        return activity.getSharedPreferences("com.torvolix.gas.AudioActivity", Activity.MODE_PRIVATE);
    }

    Intent sent(Intent intent) {
        // A share may come wrapped in a chooser; unwrapping EXTRA_INTENT lets assertions see the
        // ACTION_SEND intent either way.
        return Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /** The texts of the dialog on screen, "" when none shows. */
    String dialogTexts() {
        // The latest dialog may already be dismissed, hence the isShowing check; its texts are
        // gathered with StartScreen's walk over visible views.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<String>();
        if ((dialog != null) && dialog.isShowing()) {
            StartScreen.collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        // List.toString gives "[a, b]", so callers test with contains(); with no dialog the result
        // is "[]".
        return texts.toString();
    }

    /** The user's answer on the system's write-settings page. */
    void writeSettings(int mode) {
        // The app-op is set for this process's uid and package, which is what the screen reads as
        // the user's choice on the write-settings page.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        // The expected title is looked up by name, so each screen needs a
        // <SimpleName>_activity_title string resource.
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                screen().getSimpleName() + "_activity_title", "string", activity.getPackageName())),
                activity.getTitle().toString());
        // Rows 0 and 4 are the first and last of the ROWS rows.
        assertEquals("First sound", ((TextView) row(0).findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals("Episode Two", ((TextView) row(4).findViewById(R.id.audio_row_title)).getText().toString());
        // Only presence is asserted, not visibility.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.seekbar, R.id.track_title}) {
            assertNotNull(activity.findViewById(id));
        }
    }

    @Test
    public void playsRowWithControlsSeekAndStop() {
        // The wait needs both the service state and the title view to agree on the first track.
        row(0).performClick();
        host.runUntil("playing", () -> audio().isPlaying() && "First sound".equals(text(R.id.track_title)));
        host.advance(3000);
        assertEquals("3:00", text(R.id.time_total));
        // Only checks that the position has moved, since its exact text depends on how far
        // playback got.
        assertFalse("0:00".equals(text(R.id.time_current)));

        // Each control click has its own wait, so the next click starts from a known service
        // state.
        activity.findViewById(R.id.pause).performClick();
        host.runUntil("paused", () -> audio().isPaused());
        activity.findViewById(R.id.play).performClick();
        host.runUntil("playing again", () -> audio().isPlaying());
        activity.findViewById(R.id.next).performClick();
        host.runUntil("the next track", () -> "Second sound".equals(text(R.id.track_title)));
        activity.findViewById(R.id.prev).performClick();
        host.runUntil("the previous track", () -> audio().isPlaying() && "First sound".equals(text(R.id.track_title)));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A drag to the middle is replayed by hand: start tracking, a progress change with
        // fromUser true, then stop tracking, because setProgress alone does not report a user
        // change.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(seekBar.getMax() / 2);
        listener.onProgressChanged(seekBar, seekBar.getMax() / 2, true);
        listener.onStopTrackingTouch(seekBar);
        host.advance(100);
        // One-sided: any position from half of Host.DURATION_MS minus 2000 upward passes.
        assertTrue(audio().getPosition() >= Host.DURATION_MS / 2 - 2000);

        // Stop is an options-menu item, not a button on the screen.
        menu(R.id.stop);
        host.runUntil("stopped", () -> audio().getState() == AudioService.PlaybackState.Stopped);
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        // One tap on the shuffle indicator must both show a toast and persist PLAYLIST_MODE as
        // SHUFFLE.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));

        // The menu items set the modes explicitly, overwriting what the indicator taps stored.
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesFromMenuAndRow() {
        menu(R.id.share);
        // getNextStartedActivity removes the intent it returns, so the second call below sees only
        // the row's share.
        Intent shared = sent(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());

        chooseRowMenu(0, 4);
        shared = sent(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The row's share must carry that row's title in EXTRA_TEXT.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("First sound"));
    }

    @Test
    public void showsTrackInfoOfAFileAndOfTheLiveStream() {
        chooseRowMenu(0, 6);
        // The positive button then closes the dialog.
        host.runUntil("the file's tags", () -> dialogTexts().contains(fileInfo()));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.advance(100);
        // Robolectric's showDialog prepares a managed dialog only when it creates it; Android prepares it on every
        // show. Removing it lets the next show create and prepare it again.
        activity.removeDialog(2);
        // The stream row's dialog must show "Live Tone", not a file tag.
        chooseRowMenu(STREAM_ROW, 6);
        host.runUntil("the stream's status", () -> dialogTexts().contains("Live Tone"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() {
        // With write-settings denied, confirming the dialog must open ACTION_MANAGE_WRITE_SETTINGS
        // for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        chooseRowMenu(0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.advance(100);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back, as when the user grants it on that page;
        // the screen must then ask for WRITE_EXTERNAL_STORAGE.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.advance(100);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granting in the shadow app and then delivering the result by hand completes the request;
        // the default ringtone URI must then be set.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntil("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(
                host.app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both permissions already in place, these two choices are followed by no dialog
        // click, and both default sounds must be set.
        chooseRowMenu(1, 2);
        chooseRowMenu(1, 3);
        host.runUntil("the notification and alarm sounds", () -> RingtoneManager.getActualDefaultRingtoneUri(
                host.app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void refreshExpandsSavesAndLoadsAgain() {
        // Deleting the file saved at start lets the test see the refresh write it again.
        String file = screen().getSimpleName() + "_playlist.json";
        host.runUntil("the saved playlist", () -> new File(host.app.getFilesDir(), file).exists());
        new File(host.app.getFilesDir(), file).delete();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While refreshing, the item carries an action view (the spinner); the wait needs it
        // cleared, ROWS rows back and the file rewritten.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.runUntil("the spinner gone, the list shown and saved", () -> refresh.getActionView() == null
                && list(activity).getChildCount() == ROWS && new File(host.app.getFilesDir(), file).exists());

        // After full teardown a new screen must load the saved list; activity is reassigned but
        // controller still refers to the destroyed one.
        controller.pause().stop().destroy();
        activity = start().get();
        assertEquals("Episode One",
                ((TextView) row(EPISODE_ROW).findViewById(R.id.audio_row_title)).getText().toString());
    }

    @Test
    public void downloadsEpisodeIntoTheCacheAndPlaysFromIt() {
        // Paths come from the cache service itself, so the checks hit the exact files it writes.
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The group chosen on the episode row next is absent from the first bundled track's menu.
        assertNull(rowMenu(0, 11));
        chooseRowMenu(EPISODE_ROW, 11);
        String url = StandInServer.BASE_URL + "/episodes/episode1.mp3";
        // Done means playing, not streaming, the cached file present, and a further group offered
        // on the row once it is current.
        host.runUntil("the episode playing from the cache, its row current", () -> audio().isPlaying()
                && !audio().isStreaming() && new File(cache.getItemPath(url)).exists()
                && rowMenu(EPISODE_ROW, 16) != null);

        // After 5000 more of playback, the chosen group must bring the position back under 1000.
        host.advance(5000);
        chooseRowMenu(EPISODE_ROW, 18);
        assertTrue(audio().getPosition() < 1000);

        String other = StandInServer.BASE_URL + "/episodes/episode2.mp3";
        chooseRowMenu(EPISODE_ROW + 1, 12);
        chooseRowMenu(EPISODE_ROW + 1, 13);
        // Both choices on the following episode must end with no temporary file left.
        host.runUntil("the other download ended", () -> !new File(cache.getItemTempPath(other)).exists());

        // Playback is stopped before the deletion choice; the cached file must then be gone.
        menu(R.id.stop);
        chooseRowMenu(EPISODE_ROW, 19);
        host.runUntil("the download deleted", () -> !new File(cache.getItemPath(url)).exists());
    }

    @Test
    public void goesToCurrentTrackAndKeepsStateOverRotation() {
        menu(R.id.goto_current_track);
        // With nothing playing, the item must at least show a toast.
        assertNotNull(ShadowToast.getTextOfLatestToast());

        chooseRowMenu(0, 6);
        host.runUntil("the info dialog", () -> dialogTexts().contains(fileInfo()));
        // recreate() replays a configuration change; the new activity must show the info dialog
        // again.
        controller.recreate();
        activity = controller.get();
        host.runUntil("the info dialog after rotation", () -> dialogTexts().contains(fileInfo()));
    }

    @Test
    public void reopeningWhileATrackPlaysKeepsItThoughTheServiceConnectsLast() {
        row(1).performClick();
        host.runUntil("the second track", () -> audio().isPlaying() && "Second sound".equals(audio().getTitle()));
        controller.pause().stop().destroy();
        // the saved list loads before the playback service answers the screen's bind
        shadowOf(host.app).declareActionUnbindable("com.torvolix.gas.audio.action.START");
        activity = start().get();
        // The connection is picked by position in the recorded list and handed AudioService's
        // binder by hand, so it connects only after the saved list has loaded; playback of the
        // second track must survive that order.
        List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
        bound.get(bound.size() - 2).onServiceConnected(new ComponentName(host.app, AudioService.class),
                audio().onBind(new Intent(host.app, AudioService.class)));
        host.advance(1000);
        assertTrue(audio().isPlaying());
        assertEquals("Second sound", audio().getTitle());
    }

    @Test
    public void theLaunchersAutoPlayTrackPlaysOnceNotAgainAfterRotation() {
        // Stops what earlier steps left playing, then restarts with AutoPlayTrack set to row index
        // 1 in the launcher intent.
        menu(R.id.stop);
        controller.pause().stop().destroy();
        controller = start(new Intent().putExtra("AutoPlayTrack", 1));
        activity = controller.get();
        host.runUntil("the second track", () -> audio().isPlaying() && "Second sound".equals(audio().getTitle()));
        menu(R.id.stop);
        host.runUntil("stopped", () -> audio().isStopped());
        // The recreated screen gets the same intent; the service must still be stopped after the
        // list is back and 1000 more.
        controller.recreate();
        activity = controller.get();
        host.runUntil("the list after rotation", () -> list(activity).getChildCount() == ROWS);
        host.advance(1000);
        assertTrue(audio().isStopped());
    }

    @Test
    public void aBundledTracksInfoStillLoadingSurvivesRotation() throws Exception {
        // An executor that ignores every task keeps the tag read from running, so the rotation
        // happens while it is pending.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        activity.onContextItemSelected(rowMenu(0, 6));
        // rotated while the tag is read; the new screen's saved list is still loading
        controller.recreate();
        activity = controller.get();
        // Tasks given to the ignoring executor are lost, so the info must come from work the
        // recreated screen starts after the thread pool is back.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Robolectric's showDialog keeps no managed dialogs to restore: prepare the progress dialog as Android does
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        // getDeclaredMethod on Activity still dispatches to the screen's override; reflection is
        // needed because onPrepareDialog is protected.
        prepare.invoke(activity, 3, new ProgressDialog(activity));
        host.runUntil("the info dialog after rotation", () -> dialogTexts().contains(fileInfo()));
    }
}
