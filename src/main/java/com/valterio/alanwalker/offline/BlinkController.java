/*
 * Runs a task on the main thread immediately and then every 500 ms until stopped, re-posting a
 * single Runnable after each run.
 */
package com.valterio.alanwalker.offline;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every 500 ms between start() and stop(). */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        public void run() {
            task.run();
            // The next tick is scheduled only after the task finishes, so a slow task pushes later
            // ticks back.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a second start restarts the timing instead of adding a second loop. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
