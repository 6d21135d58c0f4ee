package ru.velvaro.inventory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        // A device's WebView, which Capacitor checks.
        PackageInfo webView = new PackageInfo();
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebChromeClient client(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
    }

    @Test
    public void launchesWithCameraClient() {
        assertEquals(MainActivity.class, client(launch()).getClass().getEnclosingClass());
    }
}
