package de.prisario.ceasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class ActionsTest extends AppTestCase {

    @Test
    public void navigationActions() {
        MainActivity main = main();
        ShadowWebView web = shadowOf(main.webView);

        main.handleUrl("https://www.example.com/news");
        web.setCanGoBack(true);
        main.handleUrl("ceasy://goBack");
        assertEquals(1, web.getGoBackInvocations());

        main.handleUrl("ceasy://home");
        // The home action is expected to load the bundled start URL.
        assertEquals("https://www.example.com/", web.getLastLoadedUrl());

        main.handleUrl("ceasy://reloadPage");
        assertEquals("https://www.example.com/", web.getLastLoadedUrl());
        // The reload carries HitForceReloadURL, the header PageWebViewClient checks in order to
        // skip its cache.
        assertEquals("true", web.getLastAdditionalHttpHeaders().get("HitForceReloadURL"));

        main.handleUrl("ceasy://showView/secondary");
        Intent secondary = nextStarted();
        assertEquals(SecondaryActivity.class.getName(), secondary.getComponent().getClassName());
        // The view opened through showView is expected to carry noReload set to true.
        assertTrue(secondary.getBooleanExtra("noReload", false));

        main.handleUrl("ceasy://showInfo");
        assertTrue(web.getLastEvaluatedJavascript().contains("cEasyAppInfo"));
    }

    @Test
    public void actionsThatLeaveTheApp() {
        MainActivity main = main();

        main.handleUrl("ceasy://share?url=https://www.example.com/a");
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://www.example.com/a", share.getStringExtra(Intent.EXTRA_TEXT));

        main.handleUrl("ceasy://openBrowser?url=https://www.example.com/b");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/b", browser.getDataString());

        main.handleUrl("ceasy://settings");
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Opens the system details page of the app's own package.
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
    }

    @Test
    public void invalidateConfigReloadsTheConfiguration() throws Exception {
        MainActivity main = main();
        // Stored settings that expire in 2999 count as current, so readConfig takes their start
        // URL.
        writeSettings("{\"meta\":{\"expires\":\"2999-01-01 00:00:00\"},\"startURL\":\"https://stored.example/\"}");
        settings().readConfig();
        assertEquals("https://stored.example/", settings().getTopLevel("startURL"));

        main.handleUrl("ceasy://invalidateConfig");
        // After invalidateConfig, the bundled start URL is in force again.
        assertEquals("https://www.example.com/", settings().getTopLevel("startURL"));
    }
}
