/*
 * Calls a Runnable over and over on the main thread while started, through one Runnable that
 * reposts itself on a main-looper Handler.
 */
package com.normerio.camilacabellobestsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second from start until stop.
 */
class Blinker
{
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            // A run that was already posted when stop was called does nothing and ends the loop.
            if(running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    Blinker(Runnable tick)
    {
        this.tick = tick;
    }

    /**
     * A second start while running does not add a second loop.
     */
    void start()
    {
        if(!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    void stop()
    {
        running = false;
        // Removing the pending post keeps a stop followed by a start from running two loops.
        handler.removeCallbacks(loop);
    }
}
