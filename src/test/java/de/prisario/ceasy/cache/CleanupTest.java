/*
 * Checks three things about the weekly cleanup job. The first resume of the main screen must
 * schedule it exactly once. Its service must delete rows whose expiry lies well in the past while
 * keeping unexpired ones. A later resume must schedule nothing new.
 */
package de.prisario.ceasy.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import de.prisario.ceasy.AppTestCase;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class CleanupTest extends AppTestCase {

    /**
     * Sets an expiry inDays days from now at 86400000 ms per day, so -10 gives an expiry ten days
     * ago. Headers are set to an empty map rather than left unset.
     */
    static CachedResponse expiring(String url, long inDays) {
        CachedResponse response = new CachedResponse(url);
        response.setExpires(new Timestamp(System.currentTimeMillis() + inDays * 86400000L).toString());
        response.setHeaders(new java.util.HashMap<String, String>());
        return response;
    }

    @Test
    public void theFirstResumeSchedulesTheWeeklyCleanupWhichDeletesLongExpiredRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheDatabaseHelper database = new CacheDatabaseHelper(app);
        database.save(Arrays.asList(expiring("https://www.example.com/old", -10), expiring("https://www.example.com/new", 1)));

        main();
        idle();
        // Exactly one service start is expected; the second call returning null rules out a
        // duplicate.
        Intent job = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        // The service is started by hand with the scheduled intent. The loop then waits, up to ten
        // seconds, until the service stops itself, which marks the job as done.
        ServiceController<DatabaseResponseCleanerService> service =
            Robolectric.buildService(DatabaseResponseCleanerService.class, job).create().startCommand(0, 1);

        long deadline = System.currentTimeMillis() + 10000;
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(database.findResponse("https://www.example.com/old"));
        assertNotNull(database.findResponse("https://www.example.com/new"));

        // A second resume must not schedule the cleanup again.
        main();
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
