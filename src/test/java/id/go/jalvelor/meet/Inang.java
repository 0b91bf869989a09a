/*
 * The host's part, as a device does it: the device has a WebView provider, and Android starts
 * MainActivity with the given intent and brings it to resumed. Shared by the start (Jalankan) and
 * the tests.
 */
package id.go.jalvelor.meet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

final class Inang {
    private Inang() {}

    static ActivityController<MainActivity> mulai(Intent maksud) {
        final PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webview);
        final ActivityController<MainActivity> pengendali =
            Robolectric.buildActivity(MainActivity.class, maksud).setup();
        diam();
        return pengendali;
    }

    /** Runs what is posted to the main thread, as its looper would. */
    static void diam() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's window.JalveLorPanggilan, as the WebView holds it. */
    static MainActivity.Jembatan jembatan(MainActivity activity) {
        return (MainActivity.Jembatan) web(activity).getJavascriptInterface("JalveLorPanggilan");
    }

    static ShadowWebView web(MainActivity activity) {
        final WebView web = activity.getBridge().getWebView();
        return shadowOf(web);
    }
}
