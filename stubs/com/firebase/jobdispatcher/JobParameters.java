/*
 * Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
 * reached here serves: only the members this app calls, written from its callers.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * What a running job is handed: its tag and extras.
 */
public class JobParameters {

    private final String tag;
    private final Bundle extras;

    JobParameters(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
