/*
 * Calls the given Runnable on the main thread every 500 ms by reposting loop after each tick;
 * start restarts the cycle and stop removes the pending post.
 */
package com.zalvadex.koplopalapa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread twice a second, from start() until stop().
 */
public class BlinkTimer {
    private static final long TICK_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps a second start from running two loops at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, TICK_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
