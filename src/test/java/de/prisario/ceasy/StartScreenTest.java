/*
 * Drives the animated start screen under Robolectric and checks its two routes to the main screen.
 * In the timed route the image pan runs and the wait time expires. In the broadcast route import
 * progress is shown, and the boot-finished broadcast opens the main screen at once. Both tests
 * advance the main looper's clock to prove when navigation does and does not happen.
 */
package de.prisario.ceasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.prisario.ceasy.busgruppeninfo.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartScreenTest extends AppTestCase {

    @Test
    public void showsTheTextPansTheImageAndOpensMainAfterTheWaitTime() {
        AnimatedStartActivity start = Robolectric.buildActivity(AnimatedStartActivity.class).setup().get();
        assertEquals("App wird gestartet ...", ((TextView) start.findViewById(R.id.initText)).getText().toString());
        // The pan's frames advance the clock past the wait time.
        float[] values = new float[9];
        // The matrix holds nine values; a negative horizontal translation shows the pan has moved
        // the image left from its starting place.
        start.imageView.getImageMatrix().getValues(values);
        assertTrue(values[Matrix.MTRANS_X] < 0);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Cancelling the animator stops further frames from moving the clock, and resetting
        // startTime and navigating lets navigateToMain be timed again on the same activity,
        // measured from now.
        start.animator.cancel();
        start.startTime = System.currentTimeMillis();
        start.navigating = false;
        start.navigateToMain();
        // Nothing has started after 2000 ms, but the main screen has after 3000 ms in total, so
        // the wait counted from startTime lies above 2000 and at most 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void showsImportProgressAndOpensMainWhenTheCacheHasBooted() {
        AnimatedStartActivity start = Robolectric.buildActivity(AnimatedStartActivity.class).setup().get();
        TextView progress = start.findViewById(R.id.progressText);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(start);

        // The fraction 0.427 is 42.7 percent but is shown as "42 %", so the value is cut down to a
        // whole number rather than rounded to 43.
        broadcasts.sendBroadcast(new Intent("CacheImportProgress").putExtra("progress", 0.427f));
        idle();
        assertEquals("42 %", progress.getText().toString());

        broadcasts.sendBroadcast(new Intent("CacheBootFinished"));
        idle();
        assertEquals("100 %", progress.getText().toString());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Idling past the wait time starts nothing more, so the timer does not repeat the
        // navigation the boot broadcast already made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(nextStarted());
    }
}
