package de.prisario.ceasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ApplicationTest extends AppTestCase {

    static final String STORED = "{\"meta\":{\"expires\":\"%s\"},\"startURL\":\"https://stored.example/\"}";

    @Test
    public void firstStartLoadsTheBundledSettingsAndKeepsThemWhenTheDownloadFails() {
        assertEquals("https://www.example.com/", settings().getTopLevel("startURL"));
        assertTrue(settings().getSettingsFile().exists());
        assertTrue(settings().getBackupFile().exists());
    }

    @Test
    public void storedSettingsAreReadUntilTheVersionChanges() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        writeSettings(String.format(STORED, "2999-01-01 00:00:00"));
        app.onCreate();
        assertEquals("https://stored.example/", settings().getTopLevel("startURL"));

        app.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putInt("version", 99).commit();
        app.onCreate();
        assertEquals("https://www.example.com/", settings().getTopLevel("startURL"));
    }

    @Test
    public void expiredSettingsAreKeptWhenOfflineAndRestoredAfterAFailedDownload() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        settings().clear();
        writeSettings(String.format(STORED, "2000-01-01 00:00:00"));
        app.onCreate();
        assertEquals("https://stored.example/", settings().getTopLevel("startURL"));
        assertTrue(settings().getBackupFile().exists());

        settings().clear();
        writeSettings(String.format(STORED, "2000-01-01 00:00:00"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.onCreate();
        assertEquals("https://stored.example/", settings().getTopLevel("startURL"));
        assertFalse(settings().getBackupFile().exists());
    }
}
