/*
 * Runs a callback again and again on the main thread: repeat runs the tick, then posts itself
 * again, until stop() removes it.
 */
package com.mivorio.dev546104.app987706;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
class BlinkTimer {
    static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Clearing first keeps a second start() from doubling the ticks, and the first tick waits
        // a full period.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, PERIOD_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
