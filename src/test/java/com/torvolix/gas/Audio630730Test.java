/*
 * Runs the inherited ScreenTest cases against Audio630730 and overrides fileInfo() with the text
 * this screen shows for a file.
 */
package com.torvolix.gas;

import android.app.Activity;

public class Audio630730Test extends ScreenTest {

    @Override
    Class<? extends Activity> screen() {
        return Audio630730.class;
    }

    /** For a file, this screen shows the stream fields: its title and status, no tags. */
    @Override
    String fileInfo() {
        return "First sound";
    }
}
