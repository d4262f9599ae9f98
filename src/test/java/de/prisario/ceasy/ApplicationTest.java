/*
 * Checks how the Application picks its settings at start. It uses the bundled file on first start,
 * and a stored file while that file is current and the app version is unchanged. The stored file
 * is kept when a download fails or the device is offline. A downloaded file replaces the stored
 * one, and the old file becomes the backup. Each case reruns the Application's onCreate or calls
 * SettingsManager directly.
 */
package de.prisario.ceasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ApplicationTest extends AppTestCase {

    /**
     * A stored settings file whose meta.expires String.format fills in, in the form "yyyy-MM-dd
     * HH:mm:ss".
     */
    static final String STORED = "{\"meta\":{\"expires\":\"%s\"},\"startURL\":\"https://stored.example/\"}";

    @Test
    public void firstStartLoadsTheBundledSettingsAndKeepsThemWhenTheDownloadFails() {
        // Robolectric has already run the Application's onCreate when the test starts, so this
        // test only inspects what that start left behind.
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

        // Storing 99 under "version" is expected to make the next onCreate drop the stored
        // settings in favour of the bundled ones.
        app.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putInt("version", 99).commit();
        app.onCreate();
        assertEquals("https://www.example.com/", settings().getTopLevel("startURL"));
    }

    @Test
    public void expiredSettingsAreKeptWhenOfflineAndRestoredAfterAFailedDownload() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        settings().clear();
        // An expiry in the year 2000 makes the stored file expired, so this start is expected to
        // attempt a download.
        writeSettings(String.format(STORED, "2000-01-01 00:00:00"));
        app.onCreate();
        assertEquals("https://stored.example/", settings().getTopLevel("startURL"));
        assertTrue(settings().getBackupFile().exists());

        settings().clear();
        writeSettings(String.format(STORED, "2000-01-01 00:00:00"));
        // With no active network, AppServices.isOnline reports false. The test then expects the
        // stored settings to stay in use and no backup file to exist.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.onCreate();
        assertEquals("https://stored.example/", settings().getTopLevel("startURL"));
        assertFalse(settings().getBackupFile().exists());
    }

    @Test
    public void aDownloadedConfigurationReplacesTheStoredOneAndKeepsItAsBackup() throws Exception {
        byte[] remote = String.format(STORED, "2999-01-01 00:00:00").getBytes(StandardCharsets.UTF_8);
        List<String> agents = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the settings
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/settings", exchange -> {
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.sendResponseHeaders(200, remote.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(remote);
            }
        });
        server.start();
        // Collects each onConfigDidUpdate broadcast in the order it arrives.
        List<Intent> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("onConfigDidUpdate"));
        try {
            settings().downloadConfig("http://127.0.0.1:" + server.getAddress().getPort() + "/settings");
            settings().readConfig();
        } finally {
            // Stops the server without a grace period, even when the download or the read throws.
            server.stop(0);
        }
        // LocalBroadcastManager delivers on the main looper, so the update intent only arrives
        // after idle().
        idle();
        assertEquals("https://stored.example/", settings().getTopLevel("startURL"));
        // The User-Agent is expected to end with UserAgentProvider's token.
        assertTrue(agents.get(0).endsWith("cEasyApp"));
        assertTrue(new String(Files.readAllBytes(settings().getBackupFile().toPath()), StandardCharsets.UTF_8).contains("https://www.example.com/"));
        // The broadcast carries the new configuration as a JSON string in the "config" extra.
        assertEquals("https://stored.example/", new JSONObject(updates.get(0).getStringExtra("config")).getString("startURL"));
    }
}
