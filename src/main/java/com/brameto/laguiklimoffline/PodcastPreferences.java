/*
 * Reads one setting: the stored player type is kept as a constant's name and turned back into a
 * PlayerType by valueOf.
 */
package com.brameto.laguiklimoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * STREAM unless another type was stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf needs an exact constant name of PlayerType; any other stored string makes it
        // throw IllegalArgumentException here.
        return PlayerType.valueOf(name);
    }
}
