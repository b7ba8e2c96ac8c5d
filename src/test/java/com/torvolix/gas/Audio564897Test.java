/*
 * Runs the inherited ScreenTest cases against the Audio564897 activity that screen() returns.
 */
package com.torvolix.gas;

import android.app.Activity;

public class Audio564897Test extends ScreenTest {

    @Override
    Class<? extends Activity> screen() {
        return Audio564897.class;
    }
}
