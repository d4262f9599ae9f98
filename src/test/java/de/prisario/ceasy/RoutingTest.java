/*
 * Checks how a URL finds its view. The settings' view rules and exception patterns name "main",
 * "secondary" or no view at all. handleUrl, dispatchUrl, openUrl and loadIntent then load the URL
 * in place, start SecondaryActivity or hand the URL to the system with ACTION_VIEW.
 */
package de.prisario.ceasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RoutingTest extends AppTestCase {

    @Test
    public void viewRulesAndTheirExceptionsPickTheView() {
        SettingsManager settings = settings();
        assertEquals("main", settings.findViewName(Uri.parse("https://www.example.com/news")));
        assertEquals("secondary", settings.findViewName(Uri.parse("https://www.example.com/info/a")));
        // The .pdf address falls under an exception and the foreign host falls under no rule, so
        // neither has a view.
        assertNull(settings.findViewName(Uri.parse("https://www.example.com/info/a.pdf")));
        assertNull(settings.findViewName(Uri.parse("https://other.example/")));
    }

    @Test
    public void handleUrlLoadsInPlaceOpensTheOtherViewOrHandsToTheSystem() {
        MainActivity main = main();

        main.handleUrl("https://www.example.com/news");
        assertEquals("https://www.example.com/news", shadowOf(main.webView).getLastLoadedUrl());
        // A URL of the current view is loaded in place, and no activity is started.
        assertNull(nextStarted());

        main.handleUrl("https://www.example.com/info/a");
        Intent secondary = nextStarted();
        assertEquals(SecondaryActivity.class.getName(), secondary.getComponent().getClassName());
        assertEquals("secondary", secondary.getStringExtra("viewIdentifier"));
        // Building the activity from that intent is expected to load the URL the intent carries.
        SecondaryActivity opened = Robolectric.buildActivity(SecondaryActivity.class, secondary).setup().get();
        assertEquals("https://www.example.com/info/a", shadowOf(opened.webView).getLastLoadedUrl());

        main.handleUrl("https://www.example.com/info/a.pdf");
        Intent system = nextStarted();
        // With no view, the URL goes to the system as an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals("https://www.example.com/info/a.pdf", system.getDataString());
    }

    @Test
    public void dispatchedNotificationUrlsStartANewTask() {
        MainActivity main = main();
        WebViewActivity.dispatchUrl("https://www.example.com/info/a", main, true);
        Intent secondary = nextStarted();
        assertEquals(SecondaryActivity.class.getName(), secondary.getComponent().getClassName());
        // Masking the flags lets other flags be set alongside FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, secondary.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<SecondaryActivity> opened = Robolectric.buildActivity(SecondaryActivity.class, secondary).setup();
        opened.get().webView.loadUrl("https://www.example.com/info/b");
        // After the restart, the page loaded inside the activity is still the last one loaded, so
        // a restart is expected not to load the intent's URL again.
        opened.pause().stop().restart();
        assertEquals("https://www.example.com/info/b", shadowOf(opened.get().webView).getLastLoadedUrl());

        WebViewActivity.openUrl("https://other.example/", main);
        assertEquals("https://other.example/", nextStarted().getDataString());
    }

    @Test
    public void anIntentLoadsItsUrlOrTheQueryUrlOfItsData() {
        MainActivity main = main();
        // A data URI is expected to load the URL taken from its url query parameter.
        main.loadIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ceasy://open?url=https://www.example.com/deep")));
        assertEquals("https://www.example.com/deep", shadowOf(main.webView).getLastLoadedUrl());

        main.loadIntent(new Intent().putExtra("url", "https://other.example/"));
        // A foreign URL in the url extra leaves the app.
        assertEquals("https://other.example/", nextStarted().getDataString());
    }
}
