/*
 * Reads the chosen PlayerType from a private preferences file, and gives STREAM when nothing is
 * stored.
 */
package com.zalvadex.koplopalapa;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's player settings, kept in the app's shared preferences.
 */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "com.zalvadex.koplopalapa.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not exactly the name of a
        // PlayerType constant.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
