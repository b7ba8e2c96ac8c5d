/*
 * Reads the player type from the app's private shared preferences.
 */
package com.torvolix.gas;

import android.content.Context;

/**
 * Stored podcast settings.
 */
public final class PodcastPreferences {

    /**
     * The player type stored under "PLAYER_TYPE" in the "PodcastPreferences" file, STREAM when
     * none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
