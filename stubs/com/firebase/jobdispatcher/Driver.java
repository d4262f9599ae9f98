/*
 * Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
 * reached here serves: only the members this app calls, written from its callers.
 */
package com.firebase.jobdispatcher;

/**
 * Hands a job to the scheduler that runs it.
 */
public interface Driver {

    void schedule(Job job);
}
