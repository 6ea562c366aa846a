package com.mivorio.dev842139.app994010;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player preferences.
 */
public final class PodcastPreferences {

    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        if (name != null) {
            try {
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // an unknown value falls back to the default
            }
        }
        return PlayerType.STREAM;
    }
}
