/*
 * STAND-IN for the ad service, which is not rebuilt here (see README): it shows no banner and leaves the ad
 * container empty.
 */
package com.torvolix.gas;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the container; the stand-in leaves it empty. */
    static void load(Activity activity, LinearLayout container) {
        container.removeAllViews();
    }

    /** Would resume the ads; the stand-in has none. */
    static void refresh() {
    }
}
