/*
 * Both lookups ignore the key: every key gives the app label, and the default index is always 0.
 */
package com.torvolix.gas;

import android.content.Context;

/**
 * The app plays one station, the app itself, under key 0.
 */
final class StationNames {

    /**
     * Station name for a key: the app's label.
     */
    static String getStationName(Context c, int key) {
        // loadLabel returns a CharSequence, converted here to a String.
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }

    /**
     * Default station key.
     */
    static int getStationIndex(Context c) {
        return 0;
    }
}
