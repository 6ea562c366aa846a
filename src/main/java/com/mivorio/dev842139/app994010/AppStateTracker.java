/*
 * Holds one static foreground flag: onForeground sets it and onBackground clears it.
 */
package com.mivorio.dev842139.app994010;

import android.content.Context;

/**
 * Keeps whether the app is in the foreground (at least one activity started), as
 * MivorioApplication reports it.
 */
public final class AppStateTracker {
    private static boolean foreground;

    private AppStateTracker() {}

    static void onForeground() {
        foreground = true;
    }

    static void onBackground(Context context) {
        foreground = false;
    }
}
