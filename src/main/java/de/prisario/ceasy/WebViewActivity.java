/*
 * Hosts a WebView-based app shell and routes each URL to one of three places: an in-app action,
 * another view's activity, or an external app. The static helpers pick a concrete activity from
 * the view name that SettingsManager returns for a URL, or fall back to ACTION_VIEW. onCreate
 * hands off to setupActivity, which builds the toolbar from configured menu items, sets cookies,
 * WebView settings, the chrome client and a download listener, and then loads the launching
 * intent. Work that needs a permission is held in the pending fields and resumed in
 * onRequestPermissionsResult. File uploads return through onActivityResult with request code 2,
 * and local broadcasts turn WebView errors and notifications into dialogs.
 */
package de.prisario.ceasy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.prisario.ceasy.busgruppeninfo.R;
import de.prisario.ceasy.cache.CacheManager;
import de.prisario.ceasy.util.UserAgentProvider;
import de.prisario.ceasy.web.NavigationButton;
import de.prisario.ceasy.web.NavigationItemView;
import de.prisario.ceasy.web.PageWebViewClient;
import de.prisario.ceasy.web.WebViewSwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Base activity containing the web view implementation.
 */
public abstract class WebViewActivity extends Activity {
    /**
     * Horizontal bar that receives one NavigationItemView per configured menu item in
     * setupActivity.
     */
    LinearLayout toolbar;
    /**
     * Kept as a field so onRequestPermissionsResult can relaunch the file chooser and read the
     * granted permissions after request 1006.
     */
    ChromeClient chromeClient;
    /**
     * Set in setupActivity from the application context. It is used only by the reload-cache
     * dialog to start the archive download.
     */
    CacheManager cacheManager;
    /**
     * Settings singleton. It maps URLs to view names and supplies dialog texts, menu items,
     * cookies and the start URL.
     */
    SettingsManager config;
    WebView webView;
    /**
     * Its spinner is driven through showRefreshIndicator and hideRefreshIndicator. The pull
     * gesture itself is switched off in setupActivity.
     */
    WebViewSwipeRefreshLayout refreshLayout;

    /**
     * String representation of the current view.
     */
    String viewIdentifier = "main";
    /**
     * Upload callback on Lollipop and later. Each callback must receive exactly one onReceiveValue
     * call and is then set to null, which is how the code knows no chooser is outstanding.
     */
    protected ValueCallback<Uri[]> fileCallbacks;
    /**
     * Single-Uri upload callback, answered in onActivityResult on API levels up to KitKat and then
     * cleared.
     */
    protected ValueCallback<Uri> fileCallback;
    /**
     * File URI of the temporary photo created by launchFileChooser. It is returned when the camera
     * answers without intent data.
     */
    protected Uri cameraUri;
    /**
     * Geolocation prompt parked with geolocationOrigin while ACCESS_FINE_LOCATION is requested
     * under code 1001.
     */
    protected GeolocationPermissions.Callback geolocationCallback;
    protected String geolocationOrigin;
    /**
     * Chooser intent and params parked while storage or camera permission is requested under code
     * 1006.
     */
    protected WebChromeClient.FileChooserParams pendingChooserParams;
    protected Intent pendingChooserIntent;
    /**
     * Download parked with its file name while WRITE_EXTERNAL_STORAGE is requested under code
     * 1003.
     */
    protected DownloadManager.Request pendingDownloadRequest;
    protected String pendingDownloadFileName;

    /**
     * Show specific view on screen.
     *
     * @param url     URL that should be loaded in the given view.
     * @param context Current context.
     */
    public static void openUrl(String url, Context context) {
        // isNotification is false, so no FLAG_ACTIVITY_NEW_TASK is added. The context passed in
        // must therefore be able to start activities on its own, as an Activity can.
        dispatchUrl(url, context, false);
    }

    /**
     * A non-null view name opens the matching activity and passes the URL along. Null hands the
     * URL to whichever app handles ACTION_VIEW. isNotification is forwarded so that launches from
     * a notification, which have no calling activity, add FLAG_ACTIVITY_NEW_TASK.
     */
    public static void dispatchUrl(String url, Context context, Boolean isNotification) {
        Uri parsedUrl = Uri.parse(url);

        /* Check if the given URL should be opened inside the WebView */
        String viewIdentifier = SettingsManager.getInstance(context).findViewName(parsedUrl);

        if (viewIdentifier != null) {
            Log.d("WebView", "show view with identifier: " + viewIdentifier);

            startViewActivity(viewIdentifier, url, context, isNotification);
        } else {
            Log.d("WebView", "show view with fallback view identifier");

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, parsedUrl);
                intent.putExtra("isNotification", isNotification);

                if (isNotification) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // If no installed app handles the URL, the exception is logged and nothing opens.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                /* No App able to handle this URL. */
                Timber.e(e, "Activity for url %s not found!", url);
            }
        }
    }

    /**
     * Show specific view on screen.
     *
     * @param viewIdentifier String representation of the requested view.
     * @param url            URL which should be loaded.
     * @param context        Current context.
     */
    public static void showView(String viewIdentifier, String url, Context context) {
        startViewActivity(viewIdentifier, url, context, false);
    }

    /**
     * "main" maps to MainActivity and "secondary" to SecondaryActivity. Any other name starts
     * nothing. A null identifier is switched on as the text "null", because switching on a null
     * String throws, so null also starts nothing.
     */
    public static void startViewActivity(String viewIdentifier, String url, Context context, Boolean isNotification) {
        Class<?> activityClass = null;

        switch (viewIdentifier != null ? viewIdentifier : "null") {
            case "main":
                activityClass = MainActivity.class;
                break;
            case "secondary":
                activityClass = SecondaryActivity.class;
                break;
        }

        if (activityClass != null) {
            Log.d("WebView", "creating intent");

            Intent intent = new Intent(context, activityClass);

            if (isNotification) {
                // setFlags replaces any flags already on the intent; at this point the intent has
                // none.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            intent.putExtra("isNotification", isNotification);
            intent.putExtra("viewIdentifier", viewIdentifier);

            // With a URL, the new activity loads it through loadIntent. Without one, the noReload
            // extra makes loadIntent skip the start URL, so no page is requested.
            if (url != null) {
                intent.putExtra("url", url);
                Log.d("WebView", "adding url: " + url);
            } else {
                intent.putExtra("noReload", true);
            }

            context.startActivity(intent);
        }
    }

    /**
     * Return current activity view identifier string.
     * @return View Identifier value.
     */
    public String getViewIdentifier() {
        return viewIdentifier;
    }

    /**
     * Call specific action handler by the given URL.
     *
     * @param action Action value wich should calles by the given action parameter.
     * @param uri URL which contains the information for the action handler.
     */
    public void handleAction(String action, Uri uri) {
        // action is normally the host of a ceasy: URI passed in from handleUrl. Names not listed
        // do nothing. WebView methods must run on the UI thread, so the branches that touch
        // webView post through runOnUiThread; the others run on the caller's thread.
        switch(action) {
            case "reloadCache":
                showReloadCacheDialog();
                break;
            case "scanQRCode":
                break;
            case "goBack":
                // Captured because inside the anonymous Runnable, this refers to the Runnable
                // rather than the activity.
                final WebViewActivity self = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same as onBackPressed, except that on the main view with no history
                        // nothing happens instead of the activity finishing.
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            if (!self.getViewIdentifier().equals("main")) {
                                showView("main", null, self);
                            }
                        }
                    }
                });
                break;
            case "home":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.stopLoading();
                        // Loading is stopped first so a pending page cannot finish over the new
                        // one. loadIntent(null) falls through to its last branch and loads the
                        // configured startURL.
                        loadIntent(null);
                    }
                });
                break;
            case "reloadPage":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> headers = new HashMap<>();
                        // Reloads the URL first requested before any redirects, adding the header
                        // HitForceReloadURL: true. This branch reads nothing from uri, which is
                        // why the refresh listener can pass null.
                        headers.put("HitForceReloadURL", "true");
                        webView.loadUrl(webView.getOriginalUrl(), headers);
                    }
                });
                break;
            case "share":
                // Needs a non-null uri. If the url query parameter is missing, null is shared as
                // the text.
                String url = uri.getQueryParameter("url");
                shareUrl(url);
                break;
            case "invalidateConfig":
                config.invalidate();
                break;
            case "settings":
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens the system details screen for this package, where the user can change its
                // permissions.
                settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(settingsIntent);
                break;
            case "showInfo":
                Timber.i("showInfo");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // KitKat and later dispatch a plain Event named cEasyAppInfo through
                        // evaluateJavascript. Older versions run a javascript: URL that builds the
                        // event with createEvent and initCustomEvent, so a page listener for
                        // cEasyAppInfo fires either way.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript("window.dispatchEvent(new Event('cEasyAppInfo'));", null);
                        } else {
                            webView.loadUrl("javascript:(function () {var evt = document.createEvent('CustomEvent'); evt.initCustomEvent('cEasyAppInfo', true, true, {}); window.dispatchEvent(evt);})();");
                        }
                    }
                });
                break;
            case "showView":
                String identifier = uri.getPathSegments().size() >= 1 ? uri.getPathSegments().get(0) : null;
                showView(identifier, null, this);
                break;
            case "openBrowser":
                if (uri != null) {
                    // The url query parameter is sent straight to ACTION_VIEW without a view-name
                    // lookup, so even a URL of a configured view opens outside the app.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.getQueryParameter("url"))));
                }
                break;
        }
    }

    /**
     * Stopping loading refresh spinner.
     */
    public void hideRefreshIndicator() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Listens on the local actions onWebViewError and onNotificationReceived. onDestroy
     * unregisters both.
     */
    public void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(webErrorReceiver, new IntentFilter("onWebViewError"));
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("onNotificationReceived"));
    }

    /**
     * Load intent or start page depending on the given intent.
     *
     * @param intent Intent object which contains URL data.
     */
    public void loadIntent(Intent intent) {
        // Three cases, checked in order: an explicit url extra wins, then the intent's data URI,
        // then the start URL unless the intent carries noReload.
        if (intent != null && intent.hasExtra("url")) {
            String url = intent.getStringExtra("url");
            Log.d("WebView", "load intent with url: " + url);
            loadIntentUrl(url);
        } else if (intent != null && intent.getData() != null) {
            Log.d("WebView", "load intent with get data");
            String url;

            // startsWith("http") matches both http and https, and those URIs are loaded as they
            // stand. For any other scheme the real target is taken from the url query parameter,
            // which getQueryParameter returns already decoded.
            if (!intent.getData().getScheme().startsWith("http")) {
                url = intent.getData().getQueryParameter("url");
            } else {
                url = intent.getData().toString();
            }

            loadIntentUrl(url);
        } else if (intent == null || !intent.hasExtra("noReload")) {
            // getTopLevel returns an Object, so toString turns it into the URL string. handleUrl
            // then routes it like a clicked link.
            this.handleUrl(this.config.getTopLevel("startURL").toString());
        }
    }

    /**
     * Load a URL received by an intent inside the WebView if it belongs to a configured view,
     * otherwise pass it to the system.
     *
     * @param url URL string from the intent.
     */
    private void loadIntentUrl(String url) {
        // A null URL, for example from a missing url query parameter, loads nothing.
        if (url == null) {
            return;
        }

        Uri uri = Uri.parse(url);

        // Unlike handleUrl, any URL with a view name loads in this WebView, even if the name
        // belongs to another activity. URLs without a view name go to the system.
        if (config.findViewName(uri) != null) {
            webView.loadUrl(url);
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Opens URL inside WebView or handles action.
     *
     * @param url URL string which wich should be opened.
     */
    public void handleUrl(String url) {
        webView.stopLoading();

        Uri uri = Uri.parse(url);

        if (uri.getScheme().equals("ceasy")) {
            handleAction(uri.getHost(), uri);
        } else {
            String viewIdentifier = config.findViewName(uri);
            // A configured view other than this one, and other than _DEFAULT_, is shown in its own
            // activity. A URL whose view name is this activity's or _DEFAULT_ falls to the last
            // branch and loads here.
            if (viewIdentifier != null && !viewIdentifier.equals("_DEFAULT_") && !viewIdentifier.equals(getViewIdentifier())) {
                // The WebView's context is this activity, so no NEW_TASK flag is needed.
                showView(viewIdentifier, url, webView.getContext());
            } else if (viewIdentifier == null) {
                /* Start activity when no viewIdentifier available. */
                Timber.d("Weitergabe URL an System: %s", url);

                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Timber.e(e);
                }
            } else {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Central configuration function to setup and call each part of this Activity object.
     *
     * @param viewIdentifier String identifier string for the current view.
     * @param savedInstanceState Bundle of saved values. We should first try to render without this options.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void setupActivity(String viewIdentifier, Bundle savedInstanceState) {
        // super.onCreate runs here rather than in onCreate, which is why onCreate suppresses
        // MissingSuperCall. Activity throws SuperNotCalledException if onCreate returns without it
        // having run.
        super.onCreate(savedInstanceState);
        // The layout must provide the webView, toolbar and refresh ids looked up below.
        setContentView(R.layout.activity_main);
        registerReceivers();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarColor;

            try {
                // If the status bar colour cannot be resolved, the toolbar colour is used instead.
                statusBarColor = ContextCompat.getColor(this, R.color.statusBarBackgroundColor);
            } catch (Resources.NotFoundException e) {
                statusBarColor = ContextCompat.getColor(this, R.color.toolbarBackgroundColor);
            }

            getWindow().setStatusBarColor(statusBarColor);
        }

        // Must be set before getMenuItems, which reads it to pick this view's menu.
        this.viewIdentifier = viewIdentifier;
        Context context = getApplicationContext();
        config = SettingsManager.getInstance(context);
        cacheManager = CacheManager.getInstance(context);

        webView = findViewById(R.id.webView);
        toolbar = findViewById(R.id.toolbar);

        /* Generate toolbar browser action items. */
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbarBackgroundColor));

        // Each item is a raw Map from the settings. Only the keys url, icon and disabled are read.
        for (Map item: config.getMenuItems(this.viewIdentifier)) {
            NavigationItemView navButton = new NavigationItemView(this);

            if (item.containsKey("url")) {
                // Without a url key the button's URL is left unset; navigationClickListener
                // ignores a null URL.
                navButton.setUrl((String)item.get("url"));
            }

            // Every button gets weight 1.0, so LinearLayout shares its free space evenly among
            // them.
            navButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

            if (item.containsKey("icon") && !((String)item.get("icon")).equals("")) {
                try {
                    // Icon "home" resolves to the drawable action_home. An unknown name gives
                    // identifier 0, for which getDrawable throws NotFoundException. That exception
                    // is swallowed, so the button keeps no image.
                    int iconResourceId = getResources().getIdentifier("action_" + item.get("icon"), "drawable", getPackageName());
                    Drawable iconDrawable = ContextCompat.getDrawable(this, iconResourceId);

                    if (iconDrawable != null) {
                        navButton.setImageDrawable(iconDrawable);
                    }
                } catch (Resources.NotFoundException e) {
                }
            }

            // Removes the default button background.
            navButton.setBackground(null);

            // Any disabled key, whatever its value, leaves the button without a click listener.
            if (!item.containsKey("disabled")) {
                navButton.setOnClickListener(navigationClickListener);
            }

            toolbar.addView(navButton);
        }

        /* Setup 'pull to refresh' functionality */
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setWebView(webView);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshing reuses the reloadPage action, which needs no uri.
                        handleAction("reloadPage", null);
                    }
                });
            }
        });

        // The gesture is off, so the listener above only fires once setEnabled(true) is called.
        refreshLayout.setEnabled(false);
        // Cookies are set before the first load below, so the first request already carries them.
        setCookies();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(UserAgentProvider.getUserAgent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page content is turned on only for debuggable builds.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        /* Load pages either normal or cached. */
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hardware layer on KitKat and later, software layer on older versions.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebViewClient(new PageWebViewClient(this));

        chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);

        /* Setup download listener to download files. */
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Uri uri = Uri.parse(url);
                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setVisibleInDownloadsUi(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // Before Marshmallow, storage permission is granted at install time. Otherwise the
                // request is parked and resumed under code 1003 in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    enqueueDownload(request, fileName);
                } else {
                    pendingDownloadRequest = request;
                    pendingDownloadFileName = fileName;

                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                }
            }
        });

        Log.d("WebView", "onCreate: load(getIntent)");
        // Loads the launching intent's URL, or the start URL if it has none.
        loadIntent(getIntent());
    }

    /**
     * Ask the user whether the cache archive should be downloaded again.
     */
    protected void showReloadCacheDialog() {
        // The text object needs the keys headline, body, buttonCancel and buttonOK. If any key is
        // missing, a JSONException skips the dialog and logs a warning.
        JSONObject dialogConfig = config.getTextObject("reloadCacheDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        try {
            builder.setTitle(dialogConfig.getString("headline"));
            // [FileSize] is replaced by the cache archive's humanReadableFileSize. For example,
            // "Load [FileSize]?" with "12 MB" becomes "Load 12 MB?".
            builder.setMessage(dialogConfig.getString("body").replace("[FileSize]", config.getString("cacheArchive", "humanReadableFileSize")));

            builder.setNegativeButton(dialogConfig.getString("buttonCancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.setPositiveButton(dialogConfig.getString("buttonOK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Confirming starts the archive download through CacheManager; cancelling only
                    // closes the dialog.
                    cacheManager.startDownload();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (JSONException ex) {
            Timber.w(ex, "Error while trying to display reload cache dialog");
        }
    }

    /**
     * Set all available cookies to enable logged in content.
     */
    protected void setCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, WebView rejects third-party cookies by default, so they are
            // allowed for this WebView.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        try {
            // Expected shape: an object of named entries, each with domain, name and value.
            // {"s":{"domain":"d","name":"sid","value":"abc"}} becomes setCookie("d", "sid=abc").
            // If the section is not a JSON object, the ClassCastException is swallowed and no
            // cookies are set.
            JSONObject cookies = (JSONObject)this.config.getTopLevel("cookies");
            // names() is null for an empty cookies section, and a missing section gives no names either.
            JSONArray keys = cookies != null ? cookies.names() : null;

            for (int i = 0; keys != null && i < keys.length(); i++) {
                // Each cookie has its own try, so a malformed entry skips only that cookie.
                try {
                    JSONObject cookie = cookies.getJSONObject(keys.getString(i));
                    cookieManager.setCookie(cookie.getString("domain"), cookie.getString("name") + "=" + cookie.getString("value"));
                } catch (JSONException ex) {
                     Timber.w(ex, "Error while setting cookies in WebView cookie manager");
                }
            }
        } catch (ClassCastException e) {

        }
    }


    /**
     * Share specific URL with the system share activity.
     *
     * @param url URL strign which should be shared.
     */
    protected void shareUrl(String url) {
        Timber.d("share url %s", url);

        // Sends plain text through ACTION_SEND with startActivity directly, without wrapping it in
        // a chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.setType("text/plain");
        startActivity(intent);
    }

    /**
     * Show a dialog for the given WebView error.
     * @param errorCode WebView error code.
     * @param context Current application context.
     */
    public void showErrorDialog(int errorCode, Context context) {
        JSONObject json;

        // Authentication errors, lookup and timeout errors, and code 9998 each pick their own text
        // object. Every other code gets genericErrorDialog. Each object must hold headline, body
        // and buttonOK, or only a warning is logged.
        switch (errorCode) {
            case WebViewClient.ERROR_AUTHENTICATION:
                json = config.getTextObject("invalidCredentials");
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_TIMEOUT:
                json = config.getTextObject("noConnectionDialog");
                break;
            case 9998:
                json = config.getTextObject("missingIntentHandler");
                break;
            default:
                json = config.getTextObject("genericErrorDialog");
                break;
        }

        final Activity activity = this;
        // Final copies so the anonymous Runnable can read them. runOnUiThread lets callers on any
        // thread use this method.
        final JSONObject dialog = json;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(activity).setTitle(dialog.getString("headline"))
                            .setMessage(dialog.getString("body"))
                            .setPositiveButton(dialog.getString("buttonOK"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .create().show();
                } catch (JSONException e) {
                    Timber.w(e, "Error while trying to display error dialog");
                }
            }
        });
    }

    /**
     * Show refresh spinner.
     */
    public void showRefreshIndicator() {
        refreshLayout.setRefreshing(true);
    }

    /**
     * Handles file chooser results, for example picture uploads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 2 is the one launchFileChooser uses. Other codes go to the default handler,
        // and so does code 2 when no upload callback is outstanding.
        Timber.d("activity result received: " + requestCode + " | result: " + resultCode);
        Uri result = null;
        Uri[] results = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 2 && fileCallbacks != null) {
                // With RESULT_OK and no intent, the result is the camera photo at cameraUri, since
                // the camera wrote to EXTRA_OUTPUT. With intent data, it is that single URI.
                // Cancelling leaves results null, which tells WebView the upload was abandoned.
                if (resultCode == RESULT_OK) {
                    if(intent == null) {
                        //capture Photo if no image available
                        if(cameraUri != null) {
                            Timber.d("received result2: %s", cameraUri);
                            results = new Uri[]{cameraUri};
                        }
                    } else {
                        String dataString = intent.getDataString();

                        if (dataString != null) {
                            Timber.d("received result: %s", dataString);
                            results = new Uri[] { Uri.parse(dataString) };
                        }
                    }
                }

                // Cleared right after answering so the next onShowFileChooser does not answer a
                // used callback.
                fileCallbacks.onReceiveValue(results);
                fileCallbacks = null;
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if(requestCode == 2 && fileCallback != null) {
                if (resultCode == RESULT_OK) {
                    try {
                        // Same rule for the single-Uri callback: a missing intent means the camera
                        // photo.
                        result = intent == null ? cameraUri : intent.getData();
                    } catch (Exception e) {

                    }
                }

                fileCallback.onReceiveValue(result);
                fileCallback = null;
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Detect back button usage and handle it with webview history navigation.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // A secondary view with no history reopens the main activity. showView passes no URL,
            // so noReload keeps the main page as it is.
            if (!this.getViewIdentifier().equals("main")) {
                this.showView("main", null, this);
            } else {
                // On the main view with no history, the default back action finishes the activity.
                super.onBackPressed();
            }
        }
    }

    /**
     * Pass configuration changes to the parent implementation.
     *
     * @param newConfig New configuration object which is available.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String viewIdentifier;

        // The view name comes from the extra set by startViewActivity, defaulting to "main".
        if (intent.getStringExtra("viewIdentifier") != null) {
            viewIdentifier = intent.getStringExtra("viewIdentifier");
        } else {
            viewIdentifier = "main";
        }

        setupActivity(viewIdentifier, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receivers that setupActivity registered, then destroys the WebView.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(webErrorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);

        if (webView != null) {
            webView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent still returns the original intent, because setIntent is not called. onStart's
        // notification check therefore keeps reading the launching intent.
        loadIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop, cookie syncing is stopped while paused and restarted in onResume.
            CookieSyncManager.getInstance().stopSync();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Timber.d("onRequestPermissionsResult %d", requestCode);

        // Each code matches one requestPermissions call: 1001 for geolocation, 1003 for downloads,
        // 1006 for the upload chooser.
        switch (requestCode) {
            case 1001:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && geolocationOrigin != null && geolocationCallback != null) {
                    // retain is false, so the grant lasts only for this prompt. If the permission
                    // is denied, the callback is not invoked and stays stored until the next
                    // prompt overwrites it.
                    geolocationCallback.invoke(geolocationOrigin, true, false);
                    geolocationCallback = null;
                    geolocationOrigin = null;
                }

                break;
            case 1003:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the download parked by the download listener. If the permission is
                    // denied, the parked request stays stored and is not enqueued.
                    enqueueDownload(pendingDownloadRequest, pendingDownloadFileName);
                    pendingDownloadRequest = null;
                    pendingDownloadFileName = null;
                }

                break;
            case 1006:
                // The chooser opens if storage or camera is granted. For example, camera granted
                // and storage denied gives {"camera"}, so it launches. If neither is granted, the
                // callback receives null so the page's file input is released.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || chromeClient.getGrantedPermissions().size() > 0) {
                    chromeClient.launchFileChooser(pendingChooserIntent, pendingChooserParams);
                } else if (fileCallbacks != null) {
                    fileCallbacks.onReceiveValue(null);
                    fileCallbacks = null;
                }

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("WebView", "onStart: load(getIntent)");

        Intent intent = this.getIntent();
        if (intent != null) {
            // Runs loadIntent only for launches from a notification. Removing the extra stops
            // later onStart calls from reloading over the user's navigation.
            if (intent.getBooleanExtra("isNotification", false)) {
                loadIntent(intent);
                // Loaded once: a later start keeps the page the user has navigated to.
                intent.removeExtra("isNotification");
            }
        }
    }

    /**
     * Enqueue the download into the public downloads directory.
     */
    protected void enqueueDownload(DownloadManager.Request request, String fileName) {
        try {
            // The destination is the public Downloads directory's file URI with "/" and the
            // guessed file name appended.
            request.setDestinationUri(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toURI().toString() + "/" + fileName));

            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            if (manager != null) {
                manager.enqueue(request);
            }
        } catch (IllegalStateException | SecurityException ex) {
            Timber.w(ex);
        }
    }

    protected View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only views that are NavigationButtons can carry this listener, as the cast shows. A
            // null URL does nothing.
            String url = ((NavigationButton)view).getUrl();

            if (url != null) {
                handleUrl(url);
            }
        }
    };

    protected BroadcastReceiver webErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("url");
            String currentUrl = intent.getStringExtra("currentUrl");
            // The extras url, currentUrl and errorCode are read from the broadcast; a missing
            // errorCode reads as 0 and falls to the generic dialog.
            int errorCode = intent.getIntExtra("errorCode", 0);

            // A failed host lookup and a missing file are only shown for the URL currently loaded.
            if ((errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) && !currentUrl.equals(url)) {
                return;
            }

            // Every other code shows a dialog whatever URL failed.
            showErrorDialog(errorCode, context);
        }
    };

    protected BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // A notification with a url gets a Show button that routes it through openUrl. Without
            // one, only Dismiss is offered.
            final String url = intent.getStringExtra("url");
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");

            // Uses the activity, not the receiver's context, because an AlertDialog needs an
            // activity window.
            AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
            builder.setTitle(title).setMessage(message);

            if (url != null) {
                builder.setPositiveButton(R.string.show, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openUrl(url, WebViewActivity.this);
                    }
                });
            }

            builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }
    };


    /**
     * Connects WebView requests for file upload, camera or microphone, and geolocation to the
     * activity's permission and result flow. It reads and writes the activity's pending fields
     * directly.
     */
    public class ChromeClient extends WebChromeClient {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Timber.d("onShowFileChooser");

            // A chooser still open is answered with null first, since WebView expects every
            // callback to be answered.
            if (fileCallbacks != null) {
                fileCallbacks.onReceiveValue(null);
            }

            fileCallbacks = filePathCallback;
            Intent chooserIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Permissions are checked only when a camera app exists and the device runs
            // Marshmallow or later. Otherwise the chooser launches at once.
            if (chooserIntent.resolveActivity(getPackageManager()) != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    List<String> missingPermissions = new ArrayList<>();

                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(Manifest.permission.CAMERA);
                    }

                    if (missingPermissions.size() > 0) {
                        pendingChooserIntent = chooserIntent;
                        pendingChooserParams = fileChooserParams;

                        requestPermissions(missingPermissions.toArray(new String[0]), 1006);

                        // Returning true means this code now owns the callback. It is answered
                        // later in onActivityResult or onRequestPermissionsResult.
                        return true;
                    }
                }
            }

            launchFileChooser(chooserIntent, fileChooserParams);

            return true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void launchFileChooser(Intent chooserIntent, FileChooserParams fileChooserParams) {
            Timber.d("openFileChooser Lollipop");
            File photoFile = null;

            try {
                photoFile = createImageFile();
                chooserIntent.putExtra("PhotoPath", cameraUri);
            } catch (IOException ex) {
                Timber.e(ex, "Error creating temp file for chooser image");
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // cameraUri is set before the chooser starts, so onActivityResult can return it
                // when the camera answers without data.
                cameraUri = Uri.fromFile(photoFile);
                chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } else {
                // If no temporary file could be created, the camera option is dropped and the
                // chooser offers only browsing.
                chooserIntent = null;
            }

            // Create an intent for browsing files
            Intent browseIntent = new Intent(Intent.ACTION_GET_CONTENT);
            browseIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // The browse intent's type comes from the first accept type of the page's file input.
            browseIntent.setType(fileChooserParams.getAcceptTypes()[0]);

            Intent[] intentArray;

            if(chooserIntent != null) {
                intentArray = new Intent[]{ chooserIntent };
            } else {
                intentArray = new Intent[0];
            }

            // ACTION_CHOOSER shows the browse intent as the main choice and the camera intent as
            // an extra one. Its result comes back to onActivityResult with request code 2.
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);

            // Set the intents in the chooser
            chooser.putExtra(Intent.EXTRA_INTENT, browseIntent);
            chooser.putExtra(Intent.EXTRA_TITLE, "Datei wählen");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // On select image call onActivityResult method of activity
            startActivityForResult(chooser, 2);
        }

        /**
         *
         * @return File object which is create time stamped.
         *
         * @throws IOException Possible exception while writing image to disk
         */
        private File createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // createTempFile adds random characters between this timestamped prefix and ".jpg", so
            // two files made in the same second still get different names.
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = getExternalCacheDir();

            if (!storageDir.exists()) {
                Timber.d("Create photo storage dir!");
                // The external cache directory is created if it does not exist yet.
                storageDir.mkdirs();
            }

            return File.createTempFile(imageFileName, ".jpg", storageDir);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Timber.d("Webview Resource Request");

            // Only pages of the app's own views get the camera or microphone.
            if (config.findViewName(request.getOrigin()) != null) {
                // Every requested resource is granted to origins that have a view name. Any other
                // origin is denied.
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            // If location is already granted, or the device predates runtime permissions, the
            // prompt is accepted at once with retain true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, true);
            } else {
                geolocationCallback = callback;
                geolocationOrigin = origin;

                requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1001);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        public Map<String, Integer> getGrantedPermissions() {
            Map<String, Integer> permissions = new HashMap<>();
            int result;

            result = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (result == PackageManager.PERMISSION_GRANTED) {
                permissions.put("storage", result);
            }

            result = checkSelfPermission(Manifest.permission.CAMERA);

            if (result == PackageManager.PERMISSION_GRANTED) {
                permissions.put("camera", result);
            }

            return permissions;
        }
    }
}
