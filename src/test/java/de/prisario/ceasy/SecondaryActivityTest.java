/*
 * Checks how the secondary view behaves over its lifetime. It loads the URL from its starting
 * intent and loads a later intent's URL in the same instance. On back, it goes through its WebView
 * history before returning to MainActivity as view "main".
 */
package de.prisario.ceasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class SecondaryActivityTest extends AppTestCase {

    @Test
    public void isReusedForTheNextUrlAndGoesBackThroughHistoryThenToMain() {
        Intent first = new Intent().putExtra("viewIdentifier", "secondary").putExtra("url", "https://www.example.com/info/a");
        ActivityController<SecondaryActivity> controller = Robolectric.buildActivity(SecondaryActivity.class, first).setup();
        SecondaryActivity secondary = controller.get();
        ShadowWebView web = shadowOf(secondary.webView);
        assertEquals("https://www.example.com/info/a", web.getLastLoadedUrl());

        // newIntent goes to the same instance, so the shadow taken above still sees the load.
        controller.newIntent(new Intent().putExtra("url", "https://www.example.com/info/b"));
        assertEquals("https://www.example.com/info/b", web.getLastLoadedUrl());

        web.setCanGoBack(true);
        secondary.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        // Going back within the WebView starts no activity.
        assertNull(nextStarted());

        web.setCanGoBack(false);
        // Without history, back is expected to start MainActivity.
        secondary.onBackPressed();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("main", main.getStringExtra("viewIdentifier"));
    }
}
