/*
 * Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
 * reached here serves: only the members this app calls, written from its callers.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * A job: the service that runs it, its tag, trigger and extras. The lifetime is taken and not kept:
 * the stand-in scheduler keeps no job across a reboot.
 */
public class Job {

    private final Class<? extends JobService> service;
    private final String tag;
    private final Trigger trigger;
    private final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        trigger = builder.trigger;
        extras = builder.extras;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    public String getTag() {
        return tag;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public Bundle getExtras() {
        return extras;
    }

    public static class Builder {

        private Class<? extends JobService> service;
        private String tag;
        private Trigger trigger;
        private Bundle extras;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
