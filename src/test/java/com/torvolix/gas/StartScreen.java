/*
 * Renders one launcher screen to a PNG and prints its visible texts, and provides the view walks
 * ScreenTest reuses. start() asks the package manager for this package's launcher activities and
 * picks the one named by the screen property. It builds that activity to resumed, waits until its
 * playlist has rows, and then draws the decor view into a bitmap. collectTexts gathers the texts
 * printed here and those dialogTexts in ScreenTest reads.
 */
package com.torvolix.gas;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README), not a test: ordinary `mvn test` does not run it. It does the host's part as a
 * phone's launcher would: resolves the manifest's launcher entries, starts the chosen screen (-Dscreen=NAME, default
 * the first) to resumed with the stand-in server running, writes target/screens/NAME.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartScreen {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        // With no property, wanted is empty; no class name ends in ".", so the first entry is
        // kept.
        String wanted = System.getProperty("screen", "");
        // Throws IndexOutOfBoundsException when the manifest has no launcher entry.
        ResolveInfo entry = entries.get(0);
        for (ResolveInfo candidate : entries) {
            System.out.println("launcher entry: " + candidate.activityInfo.name);
            // Matching "." + name keeps, say, AudioActivity from matching XAudioActivity; if two
            // entries match, the later one wins.
            if (candidate.activityInfo.name.endsWith("." + wanted)) {
                entry = candidate;
            }
        }
        Intent intent = new Intent(launcher).setClassName(host.app, entry.activityInfo.name)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(
                Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        // Gives posted work time to run before the wait for rows.
        host.advance(2000);
        View screen = activity.getWindow().getDecorView();
        host.runUntil("the playlist rows", () -> countRows(screen) > 0);
        String name = activity.getClass().getSimpleName();
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        // The decor view must be laid out by now, since createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + name + " (" + png + ")");
        List<String> texts = new ArrayList<String>();
        collectTexts(screen, texts);
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }

    /**
     * Returns 0 when the recycler is missing or not a ViewGroup, so the wait keeps polling instead
     * of throwing.
     */
    static int countRows(View screen) {
        View list = screen.findViewById(R.id.recycler);
        return list instanceof ViewGroup ? ((ViewGroup) list).getChildCount() : 0;
    }

    static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree; the walk is depth-first, so texts
        // come in layout order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
