/*
 * Calls a runnable on the main thread every 500 ms until stopped. start schedules the first tick
 * one period later; each tick runs the runnable and then reposts itself while running is set.
 */
package com.mivorio.dev842139.app994010;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at a steady period between start() and stop().
 */
public class BlinkTimer {

    static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // If the runnable calls stop, the repost below still happens, but the next tick finds
            // running false and ends the chain.
            if (running) {
                runnable.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        // The guard stops a second start from making a second chain, which would double the rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
