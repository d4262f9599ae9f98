package de.prisario.ceasy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import de.prisario.ceasy.busgruppeninfo.R;
import de.prisario.ceasy.web.NavigationButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, with Robolectric as the host: the Application from the manifest,
 * the launcher activity resumed and left to hand over to MainActivity, then prints what the screens
 * show. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AnimatedStartActivity start = Robolectric.buildActivity(AnimatedStartActivity.class).setup().get();
        System.out.println("start screen: " + ((TextView) start.findViewById(R.id.initText)).getText()
            + " " + ((TextView) start.findViewById(R.id.progressText)).getText());

        int wait = start.getResources().getInteger(R.integer.startScreenWaitTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("start screen opened: " + next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("main screen loads: " + shadowOf(main.webView).getLastLoadedUrl());
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            NavigationButton button = (NavigationButton) toolbar.getChildAt(i);
            System.out.println("toolbar " + (i + 1) + ": " + button.getUrl()
                + (button.hasOnClickListeners() ? "" : " (disabled)"));
        }
    }
}
