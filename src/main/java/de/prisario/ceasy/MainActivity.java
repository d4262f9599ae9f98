/*
 * Main web view screen that, on each resume, schedules the database response cleaner at most once
 * every seven days through Firebase JobDispatcher and tells it to keep seven days of data.
 */
package de.prisario.ceasy;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.firebase.jobdispatcher.Lifetime;

import de.prisario.ceasy.cache.DatabaseResponseCleanerService;

import timber.log.Timber;

/**
 * Main Activity
 */
public class MainActivity extends WebViewActivity {

	@Override
	protected void setupActivity(String viewName, Bundle icicle) {
		super.setupActivity(viewName, icicle);
	}

	@Override
    protected void onResume() {
        super.onResume();

        // 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which fits in an int without overflow.
        final int GARBAGE_COLLECTION_SCHEDULE_INTERVAL_MS = 1000 * 60 * 60 * 24 * 7;

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        long lastCacheCleanup = prefs.getLong("lastCacheCleanup", 0);

        // The default of 0 means the first resume always schedules; the new timestamp is stored
        // before the job is built and scheduled.
        if(lastCacheCleanup + GARBAGE_COLLECTION_SCHEDULE_INTERVAL_MS < System.currentTimeMillis()) {
            Timber.d("Schedule cleanup job");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("lastCacheCleanup", System.currentTimeMillis());
            editor.apply();
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));

            int retentionDays = 7;

            Bundle extras = new Bundle();
            extras.putInt("retentionDays", retentionDays);

            Job cleanerJob = dispatcher.newJobBuilder()
                    .setService(DatabaseResponseCleanerService.class)
                    .setTag("db-response-cleaner")
                    .setLifetime(Lifetime.FOREVER)
                    .setTrigger(Trigger.executionWindow(0, 60))
                    .setExtras(extras)
                    .build();

            dispatcher.mustSchedule(cleanerJob);
        }
    }
}
