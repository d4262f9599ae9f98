/*
 * Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
 * reached here serves: only the members this app calls, written from its callers.
 */
package com.firebase.jobdispatcher;

/**
 * When a job may run: a window in seconds from the time it is scheduled.
 */
public class Trigger {

    private final int windowStart;

    private Trigger(int windowStart) {
        this.windowStart = windowStart;
    }

    /**
     * The stand-in scheduler starts the job as the window opens, so its end is always met.
     */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart);
    }

    public int getWindowStart() {
        return windowStart;
    }
}
