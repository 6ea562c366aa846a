/*
 * Stand-in for the ad service (not rebuilt): it shows no ad. The app's code calls it where the
 * ad service would start, load a content ad into its layout, or resume after a restart.
 */
package com.mivorio.dev842139.app994010;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {}

    /** Start-up of the ad service: nothing to start. */
    public static void initialize() {}

    /** Would load the content ad into {@code layout}: shows no ad. */
    public static void showContentAd(Activity activity, LinearLayout layout) {}

    /** Would load an ad at {@code position} into {@code layout}: shows no ad. */
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.Position position, boolean refresh) {}

    /** Would resume the ad service after an activity restart: nothing to resume. */
    public static void onActivityRestart() {}
}
