/*
 * Runs the inherited ScreenTest cases against Audio564943 and overrides fileInfo() with the text
 * this screen shows for a file.
 */
package com.torvolix.gas;

import android.app.Activity;

public class Audio564943Test extends ScreenTest {

    @Override
    Class<? extends Activity> screen() {
        return Audio564943.class;
    }

    /** For a file, this screen shows the stream fields: its title and status, no tags. */
    @Override
    String fileInfo() {
        return "First sound";
    }
}
