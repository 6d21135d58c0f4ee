/*
 * Lets the web page in the Capacitor bridge use the camera. A single Chrome client set on the
 * bridge WebView grants a page's video-capture request when the app already holds the Android
 * CAMERA permission. Otherwise it parks the request in pendingWebRequest and asks the system. The
 * system's answer reaches onRequestPermissionsResult, which grants or denies the parked request.
 */
package ru.velvaro.inventory;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
    /**
     * Request code that onRequestPermissionsResult matches, so answers to other permission asks
     * are ignored.
     */
    private static final int CAMERA_REQ = 1001;
    private BridgeWebChromeClient cameraClient;
    /**
     * Page request waiting on the system prompt; it is cleared before being answered so it is
     * answered once.
     */
    private PermissionRequest pendingWebRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureNativeCamera();
        installCameraGrant();
        if (getBridge() != null && getBridge().getWebView() != null) {
            // Posting to the WebView repeats the install after work already queued on its thread
            // has run.
            getBridge().getWebView().post(this::installCameraGrant);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        installCameraGrant();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_REQ) return;

        PermissionRequest pending = pendingWebRequest;
        pendingWebRequest = null;
        if (pending == null) return;

        // Rechecks the permission instead of reading grantResults.
        if (hasCamera()) {
            grantVideo(pending);
        } else {
            pending.deny();
        }
    }

    private void ensureNativeCamera() {
        if (!hasCamera()) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, CAMERA_REQ);
        }
    }

    private boolean hasCamera() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void installCameraGrant() {
        if (getBridge() == null || getBridge().getWebView() == null) return;

        if (cameraClient == null) {
            // Created only once; later calls set this same client on the WebView again.
            cameraClient = new BridgeWebChromeClient(getBridge()) {
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    if (hasCamera()) {
                        grantVideo(request);
                    } else {
                        // Only one web request is held; a newer one replaces an older one, which
                        // is denied, and takes the answer of the ask already open.
                        PermissionRequest older = pendingWebRequest;
                        pendingWebRequest = request;
                        if (older != null) older.deny(); else ensureNativeCamera();
                    }
                }
            };
        }

        getBridge().getWebView().setWebChromeClient(cameraClient);
    }

    private void grantVideo(PermissionRequest request) {
        // runOnUiThread runs the body at once when already on the UI thread.
        runOnUiThread(() -> {
            ArrayList<String> allow = new ArrayList<>();
            String[] resources = request.getResources();
            if (resources != null) {
                // A request for video and audio capture is granted video only; a request for audio
                // alone ends in deny.
                for (String resource : resources) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        allow.add(resource);
                    }
                }
            }
            // When the page asked for no video capture, the request is denied.
            if (allow.isEmpty()) { request.deny(); return; }

            request.grant(allow.toArray(new String[0]));
        });
    }
}
