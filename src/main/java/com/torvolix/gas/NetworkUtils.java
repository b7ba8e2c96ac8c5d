/*
 * Static connectivity checks that read NetworkInfo from the system ConnectivityManager through the
 * stored context.
 */
package com.torvolix.gas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the cache. No caller passes a Context: the application context is set here by
 * AudioService and AudioCacheService when they are created.
 */
public final class NetworkUtils {

    /**
     * The application context, also used by AudioCacheMap for its directory
     */
    static Context context;

    /**
     * Any network connection is up.
     */
    public static boolean isNetworkAvailable() {
        // With no active network getActiveNetworkInfo returns null, which reads as false.
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * The active connection is Wi-Fi.
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * A mobile (cellular) connection is up.
     */
    public static boolean isMobileConnected() {
        // Looks up the mobile network itself rather than the active one, so this can be true while
        // Wi-Fi is the active connection.
        NetworkInfo info = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (info != null) && info.isConnected();
    }

    private static ConnectivityManager getConnectivityManager() {
        // context must be set before any of these checks run.
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
