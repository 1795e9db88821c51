/*
 * Reads the player type from the app's default shared preferences, where it is stored as the name
 * of an enum constant.
 */
package com.valterio.alanwalker.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/** Settings kept in the default shared preferences. */
public class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    /** The stored player type, STREAM when unset or unknown. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            try {
                // valueOf needs the exact constant name and throws for any other string, including
                // one that differs only in case.
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // unknown name, use the default
            }
        }
        return PlayerType.STREAM;
    }
}
