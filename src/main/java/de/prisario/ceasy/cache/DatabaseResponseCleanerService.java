/*
 * Runs as a scheduled job that deletes cached responses older than a retention window in days.
 * onStartJob hands the job to a background task and returns true, so the job stays open until
 * onPostExecute calls jobFinished without asking for a reschedule.
 */
package de.prisario.ceasy.cache;

import android.os.AsyncTask;
import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import timber.log.Timber;

/**
 * Job service that cleans up the {@link CacheDatabaseHelper} by deleting outdated responses.
 */

public class DatabaseResponseCleanerService extends JobService {

	@Override
	public boolean onStartJob(JobParameters job) {
		new CleanupTask(this).execute(job);

		return true;
	}

	@Override
	public boolean onStopJob(JobParameters job) {
		// Returning false means a job stopped early is not rescheduled.
		return false;
	}

	/**
	 * Internal asynchronous cleanup task, that makes IO-heavy things in the background.
	 */
	private static class CleanupTask extends AsyncTask<JobParameters, Void, JobParameters> {

		private final JobService service;

		public CleanupTask(JobService service) {
			this.service = service;
		}

		@Override
		protected JobParameters doInBackground(JobParameters... params) {
			CacheDatabaseHelper databaseHelper = new CacheDatabaseHelper(this.service);

			// Stays 30 days when the job has no extras or no "retentionDays" entry.
			int retentionTime = 30;

			final Bundle bundle = params[0].getExtras();
			if (bundle != null) {
				retentionTime = bundle.getInt("retentionDays", 30);
			}

			Timber.d("Database Response Cleaner running ....");

			final int deleted = databaseHelper.deleteExpired(retentionTime);

			Timber.d("Database Response Cleaner finished - deleted responses: %s", String.valueOf(deleted));

			return params[0];
		}

		@Override
		protected void onPostExecute(JobParameters job) {
			this.service.jobFinished(job, false);
		}
	}
}
