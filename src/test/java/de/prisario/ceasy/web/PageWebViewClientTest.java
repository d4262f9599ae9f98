/*
 * Exercises the WebView client the main screen installs. It must answer GET requests from the
 * response cache, show the refresh indicator while a page loads, and route links to other
 * activities. It must also pick an error dialog by error code and by whether the failing URL is
 * the page itself. Cached rows are written directly through CacheDatabaseHelper and requests are
 * built by hand, so the client is called without any network.
 */
package de.prisario.ceasy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.prisario.ceasy.AppTestCase;
import de.prisario.ceasy.MainActivity;
import de.prisario.ceasy.SecondaryActivity;
import de.prisario.ceasy.busgruppeninfo.R;
import de.prisario.ceasy.cache.CacheDatabaseHelper;
import de.prisario.ceasy.cache.CachedResponse;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class PageWebViewClientTest extends AppTestCase {

    /**
     * Builds a minimal main-frame GET request with the given headers, the shape
     * shouldInterceptRequest is called with here.
     */
    static WebResourceRequest get(final String url, final Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * Builds a 200 HTML response expiring expiresInMs from now; a negative value, such as -1000,
     * makes it already expired.
     */
    static CachedResponse cached(String url, long expiresInMs) {
        CachedResponse response = new CachedResponse(url);
        response.setExpires(new Timestamp(System.currentTimeMillis() + expiresInMs).toString());
        response.setStatus(200);
        response.setResponse("<p>cached</p>".getBytes(StandardCharsets.UTF_8));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/html; charset=utf-8");
        response.setHeaders(headers);
        return response;
    }

    @Test
    public void answersUnexpiredCachedGetsUnlessAReloadIsForced() throws Exception {
        MainActivity main = main();
        WebView webView = main.findViewById(R.id.webView);
        // The same body and a valid expiry, but status 301, to show that a cached redirect is not
        // served.
        CachedResponse redirect = cached("https://www.example.com/moved", 86400000L);
        redirect.setStatus(301);
        new CacheDatabaseHelper(main).save(Arrays.asList(cached("https://www.example.com/a", 86400000L),
            cached("https://www.example.com/old", -1000L), redirect));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        Map<String, String> none = Collections.emptyMap();

        WebResourceResponse response = client.shouldInterceptRequest(webView, get("https://www.example.com/a", none));
        assertEquals(200, response.getStatusCode());
        // The stored Content-Type carries a charset parameter, yet the mime type comes back as
        // text/html alone, so the client strips the parameter.
        assertEquals("text/html", response.getMimeType());
        assertEquals("<p>cached</p>", IOUtils.toString(response.getData(), StandardCharsets.UTF_8));

        // Four cases return null and leave the request to the network: the HitForceReloadURL
        // header set to true, an expired row, a URL with no row, and a cached redirect.
        assertNull(client.shouldInterceptRequest(webView,
            get("https://www.example.com/a", Collections.singletonMap("HitForceReloadURL", "true"))));
        assertNull(client.shouldInterceptRequest(webView, get("https://www.example.com/old", none)));
        assertNull(client.shouldInterceptRequest(webView, get("https://www.example.com/new", none)));
        assertNull(client.shouldInterceptRequest(webView, get("https://www.example.com/moved", none)));
    }

    @Test
    public void routesLinksAndShowsTheRefreshIndicatorWhileAPageLoadsAndPullsOnlyAtTheTop() {
        MainActivity main = main();
        WebView webView = main.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebViewSwipeRefreshLayout refresh = (WebViewSwipeRefreshLayout) webView.getParent();

        // onPageStarted turns the refresh indicator on and onPageFinished turns it off again.
        client.onPageStarted(webView, "https://www.example.com/", null);
        assertTrue(refresh.isRefreshing());
        client.onPageFinished(webView, "https://www.example.com/");
        assertFalse(refresh.isRefreshing());
        // canChildScrollUp follows the WebView's scroll position: true at 100 pixels down and
        // false at the top, so a pull refreshes only from the top.
        webView.scrollTo(0, 100);
        assertTrue(refresh.canChildScrollUp());
        webView.scrollTo(0, 0);
        assertFalse(refresh.canChildScrollUp());

        // Returning true means the client handled the link itself; a URL under the info path opens
        // SecondaryActivity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.com/info/a"));
        assertEquals(SecondaryActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aLoadErrorShowsTheDialogConfiguredForItsCode() {
        MainActivity main = main();
        WebView webView = main.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A code -2 error for a subresource shows no dialog, while the same code for the page URL
        // shows "Keine Verbindung". Code -4 shows its dialog even for a subresource, so each
        // code's configuration decides whether subresource errors are reported.
        client.onReceivedError(webView, -2, "lookup", "https://www.example.com/style.css");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        client.onReceivedError(webView, -2, "lookup", "https://www.example.com/");
        idle();
        assertEquals("Keine Verbindung", title(ShadowAlertDialog.getLatestAlertDialog()));

        client.onReceivedError(webView, -4, "auth", "https://www.example.com/style.css");
        idle();
        assertEquals("Anmeldung fehlgeschlagen", title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /**
     * Reads a dialog's title through its Robolectric shadow, since AlertDialog itself exposes no
     * title getter.
     */
    static String title(AlertDialog dialog) {
        return ((ShadowAlertDialog) Shadow.extract(dialog)).getTitle().toString();
    }
}
