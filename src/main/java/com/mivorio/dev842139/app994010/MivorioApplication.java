/*
 * Keeps the application context and resources in static fields and counts started activities. It
 * notifies one static listener when the app moves between foreground and background. On creation
 * it runs startup work and sets up the rate prompt.
 */
package com.mivorio.dev842139.app994010;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public class MivorioApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources resources;
    /**
     * Only one listener is held; while it is null, foreground changes are counted but not
     * reported.
     */
    public static ForegroundListener foregroundListener;

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    // Number of started activities; 0 means the app is in the background
    public int activityCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Sends true to AppStateTracker.onForeground and false to onBackground, which also gets the
     * stored context.
     */
    static void dispatchForeground(boolean foreground) {
        if (foreground) AppStateTracker.onForeground();
        else AppStateTracker.onBackground(appContext);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate runs, so that later class loading can reach
        // the secondary dex files.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                // When A is started the count goes to 1 and reports true. Starting B gives 2, and
                // stopping A gives 1 with no report. Stopping B gives 0 and reports false, because
                // a new activity starts before the old one stops.
                activityCount++;
                if (activityCount == 1 && foregroundListener != null)
                    foregroundListener.onForegroundChanged(true);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                if (activityCount == 0 && foregroundListener != null)
                    foregroundListener.onForegroundChanged(false);
            }

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
        // These statics stay null until this point, so getAppContext returns null before onCreate.
        resources = getResources();
        appContext = getApplicationContext();
        StartupTasks.run();
        AdHelper.initialize();
        // The rate library stores the install date on the first launch and counts every start.
        hotchemi.android.rate.AppRate.with(this).setInstallDays(1).setLaunchTimes(0).setRemindInterval(2)
                .setMessage(R.string.rate_popup_text).monitor();
    }
}
