package de.prisario.ceasy.cache;

import android.os.AsyncTask;
import android.os.Bundle;

import com.firebase.jobdispatcher.r;
import com.firebase.jobdispatcher.s;

import k.a.a_2;

/**
 * Job service that cleans up the {@link CacheDatabaseHelper} by deleting outdated responses.
 */

public class DatabaseResponseCleanerService extends s {

	@Override
	public boolean c(r job) {
		// The cleanup runs off the calling thread; the job is passed through so onPostExecute can
		// hand it back to the service afterwards.
		new CleanupTask(this).execute(job);

		return true;
	}

	@Override
	public boolean d(r job) {
		return false;
	}

	/**
	 * Internal asynchronous cleanup task, that makes IO-heavy things in the background.
	 */
	private static class CleanupTask extends AsyncTask<r, Void, r> {

		private final s service;

		public CleanupTask(s service) {
			this.service = service;
		}

		@Override
		protected r doInBackground(r... params) {
			CacheDatabaseHelper databaseHelper = new CacheDatabaseHelper(this.service);

			// The 30-day default applies when the job carries no extras or lacks a "retentionDays"
			// key.
			int retentionTime = 30;

			final Bundle bundle = params[0].d();
			if (bundle != null) {
				retentionTime = bundle.getInt("retentionDays", 30);
			}

			a_2.a("Database Response Cleaner running ....");

			final int deleted = databaseHelper.deleteExpired(retentionTime);

			a_2.a("Database Response Cleaner finished - deleted responses: %s", String.valueOf(deleted));

			return params[0];
		}

		@Override
		protected void onPostExecute(r job) {
			this.service.b(job, false);
		}
	}
}
