/*
 * Repeats a callback on the main thread: start posts repeater once, repeater runs tick and reposts
 * itself, and stop removes the pending post.
 */
package com.torvolix.gas;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tick on the main thread every half second between start() and stop(). Both calls may be
 * repeated; a second start() does not add a second series of ticks.
 */
final class BlinkTask {

    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Main looper: ticks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Posted after tick, so each interval counts from the end of the previous tick.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTask(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
