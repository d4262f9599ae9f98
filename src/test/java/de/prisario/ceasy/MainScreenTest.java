/*
 * Builds the main screen from the bundled settings and checks the start URL it loads and the
 * cookie set for that URL. It also checks the toolbar: each button's URL, image and click
 * listener. Finally it checks that a click on a plain web URL opens the secondary view with that
 * URL.
 */
package de.prisario.ceasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import de.prisario.ceasy.busgruppeninfo.R;
import de.prisario.ceasy.web.NavigationButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;

public class MainScreenTest extends AppTestCase {

    @Test
    public void loadsTheStartUrlSetsCookiesAndBuildsTheToolbar() {
        MainActivity main = main();
        assertEquals("https://www.example.com/", shadowOf(main.webView).getLastLoadedUrl());
        // The cookie's name and value come from the settings' cookies object.
        assertEquals("app=android", CookieManager.getInstance().getCookie("https://www.example.com"));

        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            NavigationButton button = (NavigationButton) toolbar.getChildAt(i);
            urls.add(button.getUrl());
            assertNotNull(button.getDrawable());
        }
        assertEquals(Arrays.asList("ceasy://home", "ceasy://goBack", "https://www.example.com/info/",
            "ceasy://reloadCache", "ceasy://share?url=https://www.example.com/"), urls);
        // Index 2 holds a web URL and has a listener. The share entry at index 4 has none, which
        // is the case AppStart prints as "(disabled)".
        assertTrue(toolbar.getChildAt(2).hasOnClickListeners());
        assertFalse(toolbar.getChildAt(4).hasOnClickListeners());

        toolbar.getChildAt(2).performClick();
        Intent opened = nextStarted();
        assertEquals(SecondaryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.example.com/info/", opened.getStringExtra("url"));

        ((JSONObject) settings().getTopLevel("cookies")).remove("app");
        // The removal above edits the object that getTopLevel returned. Building the screen again
        // checks only that no exception arises without that entry.
        main();
    }
}
