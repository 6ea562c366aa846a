/*
 * Static helpers that resolve the app's display name from a resource id or from its label.
 */
package com.mivorio.dev842139.app994010;

import android.content.Context;

/**
 * Looks up the app's name, which the screens share when nothing else is playing.
 */
public final class ConfigLookup {
    private ConfigLookup() {}

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name: the string {@code nameId}, or the app's label when it is 0 or -1.
     */
    public static String getAppName(Context context, int nameId) {
        // Only positive ids are looked up; 0, -1 and any other negative value fall back to the
        // label text from the package manager.
        if (nameId > 0) return context.getString(nameId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
