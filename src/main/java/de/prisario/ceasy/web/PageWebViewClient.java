/*
 * Hooks a WebViewActivity into its WebView. Each link goes to the activity's handleUrl, and page
 * start and finish toggle the activity's refresh indicator. Load errors become a local
 * "onWebViewError" broadcast, and GET requests may be answered from the cache database before they
 * reach the network. Every callback calls back into the activity, so the client depends on it.
 */
package de.prisario.ceasy.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.util.Date;

import de.prisario.ceasy.WebViewActivity;
import de.prisario.ceasy.cache.CacheDatabaseHelper;
import de.prisario.ceasy.cache.CachedResponse;

/**
 * The WebView's client: routes links, shows the refresh indicator, reports errors and answers
 * requests from the cache database.
 */
public class PageWebViewClient extends WebViewClient {

    protected WebViewActivity activity;
    /**
     * Opened once per client on the application context, and queried on every intercepted request.
     */
    protected CacheDatabaseHelper database;

    public PageWebViewClient(WebViewActivity activity) {
        this.activity = activity;
        this.database = new CacheDatabaseHelper(activity.getApplicationContext());
    }

    /**
     * Returning true keeps the WebView from loading the URL itself, so handleUrl alone decides
     * what happens to it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        activity.handleUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.showRefreshIndicator();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.hideRefreshIndicator();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Intent intent = new Intent("onWebViewError");
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("url", failingUrl);
        // Receivers get both the URL that failed and the URL the view reports at that moment.
        intent.putExtra("currentUrl", view.getUrl());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Answers a GET request from an unexpired cache row, unless it asks for a forced reload or the
     * row is a redirect, which a WebResourceResponse can't carry.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null hands the request to the network. Only the header's presence counts here,
        // not its value.
        if (!"GET".equals(request.getMethod()) || request.getRequestHeaders().containsKey("HitForceReloadURL")) {
            return null;
        }

        CachedResponse cached = database.findResponse(request.getUrl().toString());
        // A row that expires exactly now counts as expired. The test status / 100 == 3 covers 300
        // to 399; for example, 302 / 100 = 3.
        if (cached == null || !cached.getExpires().after(new Date()) || cached.getStatus() / 100 == 3) {
            return null;
        }

        String contentType = cached.getHeaders().get("Content-Type");
        // "text/html; charset=utf-8" gives "text/html", and a missing header gives a null MIME
        // type.
        String mimeType = contentType == null ? null : contentType.split(";")[0].trim();
        byte[] body = cached.getResponse();

        // The reason phrase is "OK" for every status, and a row without a body gives a null
        // stream.
        return new WebResourceResponse(mimeType, cached.getEncoding(), cached.getStatus(), "OK",
            cached.getHeaders(), body == null ? null : new ByteArrayInputStream(body));
    }
}
