/*
 * Stand-in for the Google Play Services scheduler behind Firebase JobDispatcher: a device service
 * that is not rebuilt here. Scheduling a job starts the job's service on this device, with the
 * job's tag and extras, once its execution window opens.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class GooglePlayDriver implements Driver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public void schedule(Job job) {
        final Intent intent = new Intent(context, job.getService())
            .putExtra(JobService.EXTRA_TAG, job.getTag())
            .putExtra(JobService.EXTRA_EXTRAS, job.getExtras());
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                context.startService(intent);
            }
        }, job.getTrigger().getWindowStart() * 1000L);
    }
}
