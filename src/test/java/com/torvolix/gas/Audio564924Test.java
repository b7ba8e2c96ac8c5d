/*
 * Runs the inherited ScreenTest cases against the Audio564924 activity that screen() returns.
 */
package com.torvolix.gas;

import android.app.Activity;

public class Audio564924Test extends ScreenTest {

    @Override
    Class<? extends Activity> screen() {
        return Audio564924.class;
    }
}
