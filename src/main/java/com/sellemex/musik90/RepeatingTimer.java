package com.sellemex.musik90;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every interval while running. The owner starts it by
 * posting task with handler and setting running, and stops it by removing task and clearing
 * running.
 */
public final class RepeatingTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;
    /**
     * Milliseconds between the end of one run and the start of the next.
     */
    long interval = 500L;
    boolean running;

    public RepeatingTimer(final Runnable action) {
        task = new Runnable() {
            public void run() {
                action.run();
                // The task reposts only after the action and only while running is set. After
                // running is cleared, a pending task runs once more and then stops.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
