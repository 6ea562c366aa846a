/*
 * Answers the audio screens' player-type question with a fixed value; the context is ignored and
 * no stored setting is read.
 */
package com.mivorio.dev842139.app994010;

import android.content.Context;

/**
 * The player preferences that the audio screens read.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Nothing sets another type: the app has one player, which streams through AudioService. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
