/*
 * Process-wide setup run once per launch. It clears the stored settings files when the installed
 * version code differs from the one last recorded, then creates the shared AppServices and loads
 * settings. The order matters: SettingsManager.load reads Application.getComponents() to check
 * online state, so components must be assigned first.
 */
package de.prisario.ceasy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieSyncManager;

import timber.log.Timber;

public class Application extends android.app.Application {

	private static AppServices components;

	public static AppServices getComponents() {
		return components;
	}

	protected boolean hasVersionChanged() {
		Context context = getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences("version",
			Context.MODE_PRIVATE);

		// If the package lookup fails the version stays 0, which still differs from the -1 default
		// on a first launch.
		int currentVersion = 0;
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(
				this.getPackageName(), 0);
			currentVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}

		// With the -1 default, the first launch after install always counts as a change and stores
		// the current version.
		int lastVersion = prefs.getInt("version", -1);
		if(currentVersion != lastVersion) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("version", currentVersion);
			editor.apply();
			Timber.d("app version has changed from: " +lastVersion + " to " + currentVersion);
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();


		Context context = this.getApplicationContext();

		SettingsManager settings = SettingsManager.getInstance(context);

		if(hasVersionChanged()) {
			settings.clear();
		}

		components = new AppServices(context);

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(this);
		}
        settings.load();
	}
}
