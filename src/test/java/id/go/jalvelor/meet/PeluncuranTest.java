/*
 * Jobs 1 (launch), 2 (room links) and 12 (app version), through MainActivity as Android starts it,
 * then the rules a room link must pass.
 */
package id.go.jalvelor.meet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PeluncuranTest {
    /**
     * The base the app loads at launch; accepted room links map to SERVER + "/room/" + name.
     */
    private static final String SERVER = "https://meet.contoh.example";

    private static Intent tautan(String alamat) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(alamat));
    }

    @Test
    public void peluncuranMemuatLayananDanMemasangJembatanSekali() {
        final ActivityController<MainActivity> pengendali = Inang.mulai(new Intent(Intent.ACTION_MAIN));
        final MainActivity activity = pengendali.get();
        final ShadowWebView web = Inang.web(activity);

        assertEquals(SERVER, web.getLastLoadedUrl());
        final Object jembatan = web.getJavascriptInterface("JalveLorPanggilan");
        assertNotNull(jembatan);
        // The page is expected to play media without a user gesture.
        assertFalse(activity.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
        assertNotNull(web.getDownloadListener());
        final ShadowActivity.PermissionsRequest izin = shadowOf(activity).getLastRequestedPermission();
        // The launch asks for notifications and Bluetooth together under request code 41.
        assertEquals(41, izin.requestCode);
        assertArrayEquals(new String[] {
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT
        }, izin.requestedPermissions);

        // A full pause-to-resume round trip; assertSame shows the interface is not added again on
        // restart.
        pengendali.pause().stop().restart().start().resume();
        assertSame(jembatan, web.getJavascriptInterface("JalveLorPanggilan"));
    }

    @Test
    public void tautanRuangDibukaSaatPeluncuranDanSaatAplikasiBerjalan() {
        // The custom scheme has host "room" and the room name as its path.
        final ActivityController<MainActivity> pengendali =
            Inang.mulai(tautan("batangharimeet://room/CF65"));
        final ShadowWebView web = Inang.web(pengendali.get());
        assertEquals(SERVER + "/room/CF65", web.getLastLoadedUrl());

        // A link delivered while the app runs goes through onNewIntent and is loaded the same way.
        pengendali.newIntent(tautan("https://meet.contoh.example/room/Rapat_Pagi-2"));
        Inang.diam();
        assertEquals(SERVER + "/room/Rapat_Pagi-2", web.getLastLoadedUrl());
    }

    @Test
    public void tautanDiLuarAturanTidakMemuatApaPun() {
        final ActivityController<MainActivity> pengendali = Inang.mulai(new Intent(Intent.ACTION_MAIN));
        final ShadowWebView web = Inang.web(pengendali.get());
        // Rejected in turn: an encoded space, a 65-character name, an empty name, a foreign host,
        // plain http, a first segment other than room, and ACTION_SEND instead of VIEW.
        final Intent[] ditolak = {
            tautan("batangharimeet://room/CF%2065"),
            tautan("batangharimeet://room/" + "a".repeat(65)),
            tautan("https://meet.contoh.example/room/"),
            tautan("https://lain.example/room/CF65"),
            tautan("http://meet.contoh.example/room/CF65"),
            tautan("batangharimeet://lobi/CF65"),
            new Intent(Intent.ACTION_SEND, Uri.parse("batangharimeet://room/CF65")),
        };
        for (Intent maksud : ditolak) {
            pengendali.newIntent(maksud);
            Inang.diam();
            // The intent's text names the failing case; the URL staying SERVER shows nothing was
            // loaded.
            assertEquals(maksud.toString(), SERVER, web.getLastLoadedUrl());
        }
    }

    @Test
    public void versiMengembalikanNamaVersiAplikasi() {
        final MainActivity activity = Inang.mulai(new Intent(Intent.ACTION_MAIN)).get();
        // versi returns the app's version name, "1.0" here.
        assertEquals("1.0", Inang.jembatan(activity).versi());
    }
}
