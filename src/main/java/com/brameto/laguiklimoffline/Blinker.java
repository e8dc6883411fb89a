package com.brameto.laguiklimoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped. The screen uses it to flash
 * the elapsed time while playback is paused.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * A second start while running does nothing, so the ticks never double up.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
