/*
 * Gives the Robolectric tests helpers that reach the settings singleton, write its file, build the
 * main screen, run the main looper and pop the next started intent. Because dropSingletons runs
 * after every test in every subclass, no state held in those statics carries over into the next
 * test.
 */
package de.prisario.ceasy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.prisario.ceasy.cache.CacheManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test on the app as Robolectric starts it, and drops the app's singletons afterwards so
 * the next test starts the app afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void dropSingletons() throws Exception {
        // Reflection writes null into each field, and setAccessible lets the write succeed
        // whatever the field's declared access. Clearing LocalBroadcastManager's instance also
        // drops the receivers registered during the test.
        for (Field field : new Field[] {
                SettingsManager.class.getDeclaredField("instance"),
                CacheManager.class.getDeclaredField("instance"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    protected static SettingsManager settings() {
        return SettingsManager.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static void writeSettings(String json) throws Exception {
        // Overwrites the file in place. Callers then run readConfig, load or the Application's
        // onCreate to take it in.
        Files.write(settings().getSettingsFile().toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    protected static MainActivity main() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper, such as local broadcasts waiting for delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextStarted() {
        // Removes and returns the oldest started intent that Robolectric recorded, or null when
        // there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
