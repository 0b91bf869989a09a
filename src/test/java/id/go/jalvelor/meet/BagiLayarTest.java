/*
 * Jobs 9 (share the screen) and 10 (stop sharing) as the page drives them through
 * JalveLorPanggilan, with a listener on loopback standing for the LiveKit server; then the
 * branches they rest on, each checked by the event the page gets.
 */
package id.go.jalvelor.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BagiLayarTest {
    private ServerSocket server;
    private String url;
    private MainActivity activity;
    private MainActivity.Jembatan halaman;

    @Before
    public void siapkan() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough because each test
        // accepts at most one connection; binding to loopback keeps the listener off the network.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        url = "ws://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort();
        // Izin awal sudah diberikan, jadi satu-satunya aktivitas yang menunggu hasil adalah
        // persetujuan tangkapan layar.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT);
        // Called again inside some tests to get a fresh activity that has not entered a meeting.
        buka();
    }

    @After
    public void tutup() throws Exception {
        // sambunganGagalAtauTerputus has already closed the socket by now; closing a ServerSocket
        // a second time does nothing.
        server.close();
    }

    private void buka() {
        // Inang.mulai idles the main looper, so the activity is resumed and the page is loaded
        // before any bridge call.
        activity = Inang.mulai(new Intent(Intent.ACTION_MAIN)).get();
        halaman = Inang.jembatan(activity);
    }

    /**
     * Builds the exact script the page is expected to receive; a null galat becomes JSON null,
     * anything else is quoted, e.g. kabar(false, "X") yields ...{"aktif":false,"galat":"X"}}.
     */
    private static String kabar(boolean aktif, String galat) {
        return "window.dispatchEvent(new CustomEvent('jalvelor-layar',{detail:{\"aktif\":" + aktif
            + ",\"galat\":" + (galat == null ? "null" : "\"" + galat + "\"") + "}}))";
    }

    /** Answers the system's screen-capture consent, as the user would. */
    private void jawabPersetujuan(int hasil) {
        // Takes the consent intent off the started-for-result queue, so bagiLayar must have
        // requested consent first, or this is null.
        final Intent persetujuan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Only an OK result carries an Intent, and LocalParticipant.setScreenShareEnabled succeeds
        // only when that consent data is non-null.
        shadowOf(activity).receiveResult(persetujuan, hasil, hasil == Activity.RESULT_OK ? new Intent() : null);
    }

    /**
     * Polls because Room.connect runs on the IO dispatcher and the result reaches the page through
     * the main looper; after 10 s the assertion below reports the mismatch.
     */
    private void tunggu(String harapan) throws InterruptedException {
        final long batas = System.currentTimeMillis() + 10_000;
        while (!harapan.equals(Inang.web(activity).getLastEvaluatedJavascript())
                && System.currentTimeMillis() < batas) {
            Inang.diam();
            Thread.sleep(10);
        }
        assertEquals(harapan, Inang.web(activity).getLastEvaluatedJavascript());
    }

    /**
     * Order matters: mulai enters the meeting, without which bagiLayar refuses, and the consent
     * must be answered before anything connects.
     */
    private Socket bagikan() throws Exception {
        halaman.mulai();
        halaman.bagiLayar(url, "token-rapat");
        jawabPersetujuan(Activity.RESULT_OK);
        tunggu(kabar(true, null));
        // The connection was made before the aktif event went out, so it already waits in the
        // backlog and accept returns at once.
        return server.accept();
    }

    @Test
    public void bagiLayarBergabungKeRuangDanMembagikanLayar() throws Exception {
        bagikan().close();
    }

    @Test
    public void hentikanLayarMenutupRuang() throws Exception {
        try (Socket sisiServer = bagikan()) {
            halaman.hentikanLayar();
            assertEquals(kabar(false, null), Inang.web(activity).getLastEvaluatedJavascript());
            // Reading -1 shows the app closed its end; the timeout turns a hang into a failure
            // instead of a blocked test.
            sisiServer.setSoTimeout(5_000);
            assertEquals(-1, sisiServer.getInputStream().read());
        }
    }

    @Test
    public void permintaanYangTidakDilayani() throws Exception {
        halaman.mulai();
        halaman.bagiLayar(url, "token-rapat");
        jawabPersetujuan(Activity.RESULT_CANCELED);
        // Checked without polling, because the refusal comes back as soon as the result is
        // received.
        assertEquals(kabar(false, "Bagikan layar dibatalkan."), Inang.web(activity).getLastEvaluatedJavascript());

        // Di luar rapat.
        buka();
        // No mulai here, so the refusal comes before any consent is asked.
        halaman.bagiLayar(url, "token-rapat");
        assertEquals(kabar(false, "Bagikan layar hanya bisa dari dalam ruang rapat."),
            Inang.web(activity).getLastEvaluatedJavascript());

        // Bukan URL ws/wss.
        buka();
        halaman.mulai();
        // An https URL is refused with the same message as being outside the meeting.
        halaman.bagiLayar("https://meet.contoh.example/livekit", "token-rapat");
        assertEquals(kabar(false, "Bagikan layar hanya bisa dari dalam ruang rapat."),
            Inang.web(activity).getLastEvaluatedJavascript());

        // Halaman dari host lain: tanpa kabar dan tanpa persetujuan.
        buka();
        // Moving the WebView to another host makes the bridge ignore the call completely, even
        // after mulai.
        activity.getBridge().getWebView().loadUrl("https://lain.example/");
        halaman.mulai();
        halaman.bagiLayar(url, "token-rapat");
        assertNull(Inang.web(activity).getLastEvaluatedJavascript());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void sambunganGagalAtauTerputus() throws Exception {
        // Server memutus ruang saat layar dibagikan.
        bagikan().close();
        // Closing the server side makes Room's reader hit end of stream, so Disconnected carries
        // an EOFException and the page is told the share was cut.
        tunggu(kabar(false, "Berbagi layar terputus."));

        // Tidak ada yang mendengarkan di URL.
        server.close();
        // The activity is still in the meeting from the first half, so mulai is not repeated; with
        // nothing listening, the connect fails with its own exception.
        halaman.bagiLayar(url, "token-rapat");
        jawabPersetujuan(Activity.RESULT_OK);
        tunggu(kabar(false, "Bagikan layar gagal dimulai. Periksa koneksi lalu coba lagi."));
    }
}
