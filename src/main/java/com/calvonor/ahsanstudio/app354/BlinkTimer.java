package com.calvonor.ahsanstudio.app354;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every 500 ms on the main thread between start() and stop(). The activities use
 * it to blink the time label while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;
    private final Runnable action;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            action.run();
            // The action may have stopped the timer.
            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    // A start while running is ignored, so repeated calls do not speed up the blinking.
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
