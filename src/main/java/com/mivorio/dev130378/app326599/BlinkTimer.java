package com.mivorio.dev130378.app326599;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a screen's tick on the main thread every half second between start and stop; the screens
 * use it to blink the time while paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    // Starting again while running keeps one tick going.
    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MILLISECS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
