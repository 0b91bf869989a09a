/*
 * The start: runs the app in its host, Robolectric. MainActivity is started with the VIEW link given
 * as -Dtautan=..., or with the plain launcher intent without one, and brought to resumed; then the
 * URL the WebView loaded and whether JalveLorPanggilan is installed are printed. Not a test: it
 * asserts nothing. Surefire's default patterns leave it out of `mvn test`.
 *
 *   mvn -q test -Dtest=Jalankan -Dtautan=batangharimeet://room/CF65
 */
package id.go.jalvelor.meet;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Jalankan {
    @Test
    public void jalankan() {
        final String tautan = System.getProperty("tautan", "");
        final Intent maksud = tautan.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(tautan));
        final MainActivity activity = Inang.mulai(maksud).get();
        final ShadowWebView web = Inang.web(activity);
        System.out.println("WebView memuat: " + web.getLastLoadedUrl());
        System.out.println("JalveLorPanggilan terpasang: "
            + (web.getJavascriptInterface("JalveLorPanggilan") instanceof MainActivity.Jembatan));
    }
}
