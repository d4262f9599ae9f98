/*
 * Shared start screen logic for subclasses. Broadcasts named "CacheImportProgress" update a
 * percentage label, and "CacheBootFinished" sets it to 100% and calls navigateToMain, which
 * onResume also calls. startTime and navigating are reset on each resume, so each showing measures
 * its own minimum display time and hands over once. Subclasses that replace the layout must bind
 * progressText again.
 */
package de.prisario.ceasy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.prisario.ceasy.busgruppeninfo.R;

/**
 * base activity start class
 */
public abstract class StartActivityBase
    extends Activity
{

    /**
     * Set in each onResume; navigateToMain subtracts it from the current time to get how long the
     * screen has been shown.
     */
    long startTime;
    TextView progressText;

    /**
     * Set once this showing of the start screen has handed over to MainActivity.
     */
    boolean navigating;

    /**
     * Keeps the start screen up for at least startScreenWaitTime ms, counted from onResume. For
     * example, with a 3000 ms wait and 1200 ms of loading, it waits another 1800 ms. Called from
     * onResume and again on "CacheBootFinished"; only the first call hands over to MainActivity.
     */
    public void navigateToMain() {
        if (navigating) {
            return;
        }
        navigating = true;

        int waitTime = this.getResources().getInteger(R.integer.startScreenWaitTime);
        long loadingDuration = System.currentTimeMillis() - startTime;
        long waitTimeLeft = Math.max(0, waitTime - loadingDuration);

        System.out.println("loading duration: " + loadingDuration +
            " / wait time: " + waitTimeLeft);
        if(waitTimeLeft > 0) {

            // Inside the Runnable, this would be the Runnable itself, so the activity is captured
            // first to build the intent.
            final StartActivityBase self = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(self, MainActivity.class);
                    // Opens MainActivity without the usual transition animation, in both the
                    // delayed and the immediate path.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }, waitTimeLeft);

        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    public void updateProgress(final float progress) {
        // The cast truncates: a progress of 0.456 becomes 45 and is shown as "45 %", since %%
        // prints a literal percent sign.
        final int percent = (int) (progress * 100);
        // Posted to the UI thread so that callers on any thread can update the label.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(String.format("%1$d %%", percent));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_static_start);

        // setStatusBarColor exists only from API 21 (Lollipop) on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = 0;
            try {
                color = ContextCompat.getColor(this, R.color.statusBarBackgroundColor);
            } catch (Resources.NotFoundException e) {
                // If no status bar color resource is defined, the toolbar color is used instead.
                color = ContextCompat.getColor(this, R.color.toolbarBackgroundColor);
            }

            this.getWindow().setStatusBarColor(color);
        }

        progressText = this.findViewById(R.id.progressText);

        progressText.setVisibility(View.VISIBLE);

        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                updateProgress(intent.getFloatExtra("progress", 0));
            }
        }, new IntentFilter("CacheImportProgress"));

        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The label is forced to 100% before the hand-over, whatever the last reported
                // progress was.
                updateProgress(1);
                StartActivityBase.this.navigateToMain();
            }
        }, new IntentFilter("CacheBootFinished"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting both fields on each resume means returning to this screen waits the full
        // minimum time again and can hand over once more.
        startTime = System.currentTimeMillis();
        navigating = false;
        this.navigateToMain();
    }
}
