/*
 * Binds ScreenTest to Audio564862 by returning that class from screen().
 */
package com.torvolix.gas;

import android.app.Activity;

public class Audio564862Test extends ScreenTest {

    @Override
    Class<? extends Activity> screen() {
        return Audio564862.class;
    }
}
