/*
 * Sends the local "onNotificationReceived" broadcast to the main screen and checks the alert it
 * raises. The alert shows the title and message, and its positive "Anzeigen" button opens the
 * notification's URL in the secondary view. The test also checks that no alert appears once the
 * screen is destroyed.
 */
package de.prisario.ceasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class NotificationDialogTest extends AppTestCase {

    @Test
    public void showsTitleAndMessageAndShowOpensTheUrl() {
        MainActivity main = main();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("onNotificationReceived")
            .putExtra("title", "Neu").putExtra("message", "Fahrplan geändert")
            .putExtra("url", "https://www.example.com/info/plan"));
        // Local broadcasts are delivered from the main looper, so the dialog only exists after
        // idle().
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = Shadow.extract(dialog);
        // The dialog's context wraps the activity, so its base context is expected to be that same
        // instance.
        assertSame(main, ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertEquals("Neu", shadow.getTitle().toString());
        assertEquals("Fahrplan geändert", shadow.getMessage().toString());
        assertEquals("Anzeigen", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = nextStarted();
        assertEquals(SecondaryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.example.com/info/plan", opened.getStringExtra("url"));
    }

    @Test
    public void aClosedScreenShowsNoDialog() {
        // The activity is destroyed before the broadcast, and no dialog is then expected from any
        // receiver it registered.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("onNotificationReceived").putExtra("title", "Neu"));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
