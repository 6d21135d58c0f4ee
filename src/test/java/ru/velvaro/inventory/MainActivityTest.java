/*
 * Robolectric tests for how MainActivity answers camera permission for the web page inside its
 * Capacitor bridge WebView. Each test launches the activity, reads the chrome client currently
 * installed on that WebView and feeds it fake requests whose answers string records every grant or
 * deny. The app shadow is reset in setUp before each test, and CAMERA grants or denials made on it
 * decide what the activity sees at its next check.
 */
package ru.velvaro.inventory;

import static android.Manifest.permission.CAMERA;
import static android.webkit.PermissionRequest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ShadowApplication app;

    /** The page's request; answers logs what it is told. */
    static class Request extends PermissionRequest {
        final String[] resources;
        String answers = "";

        Request(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return null; }
        @Override public String[] getResources() { return resources; }
        /**
         * Each call appends one entry, so granting only video yields RESOURCE_VIDEO_CAPTURE + ";"
         * and a second answer would show as a second entry.
         */
        @Override public void grant(String[] granted) { answers += String.join(",", granted) + ";"; }
        @Override public void deny() { answers += "denied;"; }
    }

    @Before
    public void setUp() {
        // A device's WebView, which Capacitor checks.
        PackageInfo webView = new PackageInfo();
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    private static MainActivity launch() {
        // setup() drives the activity through creation up to a resumed, visible state.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebChromeClient client(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
    }

    @Test
    public void launchesWithCameraClient() {
        // getEnclosingClass is non-null only for a nested class, so this shows the client is
        // declared inside MainActivity.
        assertEquals(MainActivity.class, client(launch()).getClass().getEnclosingClass());
    }

    @Test
    public void asksForCameraAtLaunchOnlyWithoutIt() {
        // A fresh activity has its own shadow, so after CAMERA is granted the second launch
        // records no request at all.
        assertArrayEquals(new String[] { CAMERA }, shadowOf(launch()).getLastRequestedPermission().requestedPermissions);
        app.grantPermissions(CAMERA);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void grantsOnlyVideoWithCamera() {
        app.grantPermissions(CAMERA);
        WebChromeClient client = client(launch());
        Request audioVideo = new Request(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
        Request audio = new Request(RESOURCE_AUDIO_CAPTURE);
        client.onPermissionRequest(audioVideo);
        client.onPermissionRequest(audio);
        // From a mixed request only video is granted, and an audio-only request is denied.
        assertEquals(RESOURCE_VIDEO_CAPTURE + ";", audioVideo.answers);
        assertEquals("denied;", audio.answers);
    }

    @Test
    public void holdsRequestUntilCameraIsAnswered() {
        app.grantPermissions(CAMERA);
        MainActivity activity = launch();
        app.denyPermissions(CAMERA);
        Request held = new Request(RESOURCE_VIDEO_CAPTURE);
        client(activity).onPermissionRequest(held);
        // Revoking CAMERA after launch makes a video request trigger a runtime ask under code
        // 1001, with no answer yet.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A result under any other code, here 7, leaves the held request unanswered.
        activity.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals("", held.answers);
        app.grantPermissions(CAMERA);
        // Android answers the open request; then a repeated result.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1001, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(1001, new String[0], new int[0]);
        // The repeated 1001 result adds nothing, so the request is answered exactly once.
        assertEquals(RESOURCE_VIDEO_CAPTURE + ";", held.answers);

        // A newer one replaces the held one and waits for the open ask.
        app.denyPermissions(CAMERA);
        Request replaced = new Request(RESOURCE_VIDEO_CAPTURE);
        Request newer = new Request(RESOURCE_VIDEO_CAPTURE);
        client(activity).onPermissionRequest(replaced);
        client(activity).onPermissionRequest(newer);
        // Only the older request is denied; the newer one stays unanswered while the ask is open.
        assertEquals("denied;", replaced.answers);
        assertEquals("", newer.answers);
    }

    @Test
    public void keepsCameraClientInstalled() {
        var controller = Robolectric.buildActivity(MainActivity.class).create();
        WebView webView = controller.get().getBridge().getWebView();
        WebChromeClient camera = client(controller.get());
        // Clearing the client before visible() and again before start and resume checks that the
        // same instance is put back each time.
        webView.setWebChromeClient(null);
        controller.visible(); // runs the install queued at creation
        assertSame(camera, client(controller.get()));
        webView.setWebChromeClient(null);
        controller.start().resume();
        assertSame(camera, client(controller.get()));
    }
}
