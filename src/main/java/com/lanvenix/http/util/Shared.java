package com.lanvenix.http.util;

import java.util.Timer;

/**
 * Provides access to objects shared across the HTTP package.
 */
public class Shared {

    // the global shared timer for the HTTP package.
    private static volatile Timer timer = null;

    public static Timer timer() {
        // Lazy creation. After shutdown(), the next call creates a new Timer.
        Timer t = timer;
        if (t == null) {
            synchronized (Shared.class) {
                t = timer;
                if (t == null) {
                    // scheduler for the HTTP package's background jobs.
                    t = new Timer();
                    timer = t;
                }
            }
        }
        return t;
    }

    public static void shutdown() {
        synchronized (Shared.class) {
            if (timer != null) {
                // Cancels every scheduled task, including pending poller timers.
                timer.cancel();
                timer = null;
            }
        }
    }
}
