/*
 * Installs the application's foreground listener, an anonymous class that forwards every change to
 * MivorioApplication.dispatchForeground. The listener lives in a static field, so a second run
 * replaces the first.
 */
package com.mivorio.dev842139.app994010;

/**
 * Start-up work of the application, run once from MivorioApplication.onCreate.
 */
final class StartupTasks {
    private StartupTasks() {}

    /**
     * Joins the application's foreground changes to AppStateTracker.
     */
    static void run() {
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean foreground) {
                MivorioApplication.dispatchForeground(foreground);
            }
        };
    }
}
