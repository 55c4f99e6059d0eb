package com.melsano.blackpink;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every half second until stopped; the screens use it to
 * blink the current time while playback is paused.
 */
final class BlinkTimer {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    /**
     * Posts itself again after every tick, so ticks keep coming until stop() removes the pending
     * post.
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * A timer that is already running keeps its one schedule, so repeated starts do not stack.
     */
    void start() {
        if (running) {
            return;
        }
        running = true;
        // The first tick comes half a second after start, not at once.
        handler.postDelayed(repeater, INTERVAL_MS);
    }

    void stop() {
        // Stopping a timer that is not running does nothing.
        running = false;
        handler.removeCallbacks(repeater);
    }
}
