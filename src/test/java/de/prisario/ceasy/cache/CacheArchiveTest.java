/*
 * Tests the cache archive import and the transaction handling of CacheDatabaseHelper. The first
 * test serves a JSON archive from a local HTTP server and points the cacheArchive setting at it.
 * It then accepts the reload-cache confirmation dialog and polls the database until the import
 * lands. Finally it checks each row's body, headers, status and expiry, where the expiry differs
 * by the rule group the URL falls into. The second test shows that a failing batch save leaves no
 * transaction open.
 */
package de.prisario.ceasy.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import de.prisario.ceasy.AppTestCase;
import de.prisario.ceasy.SettingsManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class CacheArchiveTest extends AppTestCase {

    @Test
    public void theReloadCacheDialogImportsTheArchiveWithTheTtlOfEachRuleGroup() throws Exception {
        // Archive bodies are Base64 without line wraps. The second entry has no response field and
        // the third carries a 404 status, yet all three are expected to be stored.
        String body = Base64.encodeToString("<p>a</p>".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        byte[] archive = ("[{\"url\":\"https://www.example.com/a\",\"status\":200,"
            + "\"headers\":{\"Content-Type\":\"text/html\"},\"response\":\"" + body + "\"},"
            + "{\"url\":\"https://www.example.com/logo.png\",\"status\":200,\"headers\":{}},"
            + "{\"url\":\"https://www.example.com/live/x\",\"status\":404,\"headers\":{}}]").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back from server.getAddress() to
        // build the archive URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/archive.json", exchange -> {
            exchange.sendResponseHeaders(200, archive.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(archive);
            }
        });
        server.start();
        try {
            de.prisario.ceasy.MainActivity main = main();
            // The returned JSONObject is changed directly, and the import is expected to take the
            // local server's URL from it.
            JSONObject cacheArchive = (JSONObject) settings().getPath("cacheArchive");
            cacheArchive.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/archive.json");

            main.handleUrl("ceasy://reloadCache");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Sollen die Offline-Daten (2 MB) geladen werden?",
                ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage().toString());
            // Pressing the positive button starts the import, which finishes asynchronously, so
            // the test must poll below before asserting.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            CacheDatabaseHelper database = new CacheDatabaseHelper(RuntimeEnvironment.getApplication());
            long deadline = System.currentTimeMillis() + 10000;
            // Waits until the last archive entry is stored, idling the looper between checks and
            // giving up after ten seconds, after which the assertions fail.
            while (database.findResponse("https://www.example.com/live/x") == null && System.currentTimeMillis() < deadline) {
                idle();
                Thread.sleep(50);
            }

            CachedResponse page = database.findResponse("https://www.example.com/a");
            // Each URL gets a different expiry from its rule group: the HTML page, the image and
            // the 404 URL under the live path each receive their own time-to-live.
            assertEquals("2026-01-02 00:00:00.0", page.getExpires().toString());
            assertEquals("<p>a</p>", new String(page.getResponse(), StandardCharsets.UTF_8));
            assertEquals("text/html", page.getHeaders().get("Content-Type"));
            assertEquals("2026-01-08 00:00:00.0", database.findResponse("https://www.example.com/logo.png").getExpires().toString());
            CachedResponse excepted = database.findResponse("https://www.example.com/live/x");
            assertEquals("2026-01-01 01:00:00.0", excepted.getExpires().toString());
            assertEquals(404, excepted.getStatus());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aBatchThatFailsEndsItsTransaction() {
        CacheDatabaseHelper database = new CacheDatabaseHelper(RuntimeEnvironment.getApplication());
        // A CachedResponse built with no arguments makes save throw IllegalArgumentException.
        // inTransaction must then be false, proving the batch's transaction is ended even on
        // failure.
        assertThrows(IllegalArgumentException.class, () -> database.save(Collections.singletonList(new CachedResponse())));
        assertFalse(database.getWritableDatabase().inTransaction());
    }
}
