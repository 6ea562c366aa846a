/*
 * Robolectric tests of start-up. Calling onCreate twice must raise the rate library's launch
 * counter once per call and keep its install date. Activity lifecycle steps must flip
 * AppStateTracker's static foreground flag. Both tests read private state: the preferences file
 * and keys by name, and the flag by reflection.
 */
package com.mivorio.dev842139.app994010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

/**
 * The application's start-up work: the rate library's bookkeeping and the foreground tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void eachStartCountsOnceAndTheInstallDateIsKept() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        // The rate library keeps the context of the first application it saw in this JVM.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // Clears counts left by other tests, so the first onCreate sees a fresh install; commit
        // writes synchronously before onCreate reads.
        prefs.edit().clear().commit();
        app.onCreate(); // the first start
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
        long installDate = prefs.getLong("android_rate_install_date", 0);
        // Any positive timestamp passes; the test checks only that the second start keeps it.
        assertTrue(installDate > 0);

        app.onCreate(); // the next start of the process, with the same preferences
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0));
    }

    @Test
    public void backgroundAndForegroundReachAppStateTracker() {
        // setup() runs create, start and resume, so one started activity already counts as
        // foreground.
        ActivityController<Activity000> launcher = Robolectric.buildActivity(Activity000.class).setup();
        assertTrue(foreground());

        // Moving from one screen to the next keeps the app in the foreground.
        ActivityController<Activity000> screen = Robolectric.buildActivity(Activity000.class).create().start();
        // The new screen starts before the old one stops, as in a real screen change.
        launcher.pause().stop();
        assertTrue(foreground());

        screen.stop();
        // Stopping the last started screen is what moves the app to the background.
        assertFalse(foreground());
        screen.restart();
        assertTrue(foreground());
    }

    private static boolean foreground() {
        // The string must match the private static field's name in AppStateTracker.
        return ReflectionHelpers.<Boolean>getStaticField(AppStateTracker.class, "foreground");
    }
}
