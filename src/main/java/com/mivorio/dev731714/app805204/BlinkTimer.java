/*
 * Repeats a caller's tick on the main thread. start() schedules a runnable that runs the tick and
 * reposts itself 500 ms later, so ticks keep coming until stop() removes it.
 */
package com.mivorio.dev731714.app805204;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms between start() and stop(). */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing any pending loop first means calling start() twice restarts the countdown
        // instead of running two interleaved loops.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
