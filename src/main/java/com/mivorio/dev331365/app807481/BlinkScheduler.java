/*
 * Repeats a task on the main thread at a fixed interval. start queues the first tick one interval
 * out, each tick runs the task and then queues itself again, and stop removes whichever tick is
 * pending.
 */
package com.mivorio.dev331365.app807481;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start until stop.
 */
public class BlinkScheduler {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkScheduler(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The next tick is queued only after the task returns, so a slow task stretches
                // the period.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing first keeps a second start from running two tick chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
