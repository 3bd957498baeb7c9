package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(); starting it again
 * while it runs changes nothing.
 */
final class BlinkTimer {
    /**
     * Half a second between ticks. The first tick comes one interval after start, not at once.
     */
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop posts itself again after each tick, so ticks keep coming until stop removes
            // the pending post.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            // This flag is what makes a second start a no-op. Without it, a second loop would be
            // posted and ticks would double.
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        // This drops the pending loop post, so no tick runs after stop returns on the main thread.
        handler.removeCallbacks(loop);
    }
}
