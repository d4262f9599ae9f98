/*
 * Exercises the main screen's runtime permission paths: the file chooser (request code 1006),
 * geolocation (1001), downloads (1003) and WebView camera or microphone requests. Each test
 * triggers a request through the chrome client or the download listener and answers it with
 * onRequestPermissionsResult. It then checks what reaches the page callback, the chooser or the
 * DownloadManager.
 */
package de.prisario.ceasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PermissionsTest extends AppTestCase {

    /**
     * One grant result, matching a request for one permission.
     */
    static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    /**
     * File chooser parameters for opening a single image; only getMode and getAcceptTypes carry
     * values.
     */
    static WebChromeClient.FileChooserParams images() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void theFileChooserAsksForCameraAndStorageThenHandsThePickedFileToThePage() {
        MainActivity main = main();
        // Registers a camera app for ACTION_IMAGE_CAPTURE, so the package manager resolves a
        // capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        List<Uri[]> results = new ArrayList<>();

        // results::add is the callback, so each answer the page would get lands in results in
        // order.
        main.chromeClient.onShowFileChooser(main.webView, results::add, images());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1006, request.requestCode);
        // Storage comes first and camera second, and this order fixes the order of the grant
        // results below.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, request.requestedPermissions);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED, so storage is refused and camera
        // granted. A chooser is still expected to open.
        main.onRequestPermissionsResult(1006, request.requestedPermissions, new int[] {-1, 0});
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps an intent typed with the accepted MIME type.
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A RESULT_OK with data gives the callback a one-element array holding the picked URI.
        assertArrayEquals(new Uri[] {picked}, results.get(0));

        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        main.chromeClient.onShowFileChooser(main.webView, results::add, images());
        // Both permissions are refused, and the earlier permission array is reused. The page is
        // then expected to get null instead of a chooser.
        main.onRequestPermissionsResult(1006, request.requestedPermissions, new int[] {-1, -1});
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }

    @Test
    public void theGeolocationPromptIsAnsweredOnceLocationIsGranted() {
        MainActivity main = main();
        List<String> allowed = new ArrayList<>();

        main.chromeClient.onGeolocationPermissionsShowPrompt("https://www.example.com", (origin, allow, retain) -> allowed.add(origin + " " + allow + " " + retain));
        assertEquals(1001, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(1001, new String[0], new int[0]);
        // An empty result leaves the geolocation callback unanswered.
        assertEquals(0, allowed.size());

        main.onRequestPermissionsResult(1001, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, GRANTED);
        // Granting fine location answers with the origin, allow set to true and retain set to
        // false.
        assertEquals("https://www.example.com true false", allowed.get(0));
    }

    @Test
    public void aDownloadWaitsForTheStoragePermissionThenGoesToTheDownloadManager() {
        MainActivity main = main();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);

        // Passes the URL, the user agent, a null content disposition, the MIME type and a length
        // of 100 bytes.
        shadowOf(main.webView).getDownloadListener().onDownloadStart("https://www.example.com/plan.pdf", "agent", null, "application/pdf", 100);
        assertEquals(1003, shadowOf(main).getLastRequestedPermission().requestCode);
        // Nothing is enqueued while the storage permission is pending.
        assertEquals(0, shadowOf(downloads).getRequestCount());

        main.onRequestPermissionsResult(1003, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, GRANTED);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The grant sends exactly one request and clears the stored pending one.
        assertNull(main.pendingDownloadRequest);
    }

    @Test
    public void onlyPagesOfTheAppsViewsGetTheCameraOrMicrophone() {
        MainActivity main = main();
        List<String> answers = new ArrayList<>();
        // The app's own site gets the video capture grant and the other origin is denied, in that
        // order.
        for (String origin : new String[] {"https://www.example.com/", "https://other.example/"}) {
            main.chromeClient.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("grant"); }
                public void deny() { answers.add("deny"); }
            });
        }
        assertEquals(Arrays.asList("grant", "deny"), answers);
    }
}
