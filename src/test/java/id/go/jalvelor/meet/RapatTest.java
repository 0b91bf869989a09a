/*
 * Jobs 3 (start), 5 (speaker), 6 (end), 7 (Back), 8 (picture-in-picture) and 11 (downloads), the
 * page's calls going through JalveLorPanggilan; then the rules they rest on.
 */
package id.go.jalvelor.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.app.DownloadManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Pair;
import android.view.WindowManager;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RapatTest {
    private ActivityController<MainActivity> pengendali;
    private MainActivity activity;
    private MainActivity.Jembatan halaman;
    private AudioManager audio;

    @Before
    public void siapkan() {
        pengendali = Inang.mulai(new Intent(Intent.ACTION_MAIN));
        activity = pengendali.get();
        halaman = Inang.jembatan(activity);
        audio = activity.getSystemService(AudioManager.class);
        // Each test starts with an earpiece and a speaker, so speaker(false) and speaker(true)
        // both have a device to pick.
        perangkat(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    }

    /**
     * Replaces the list of available communication devices with one device per given type.
     */
    private void perangkat(int... jenis) {
        final List<AudioDeviceInfo> daftar = new ArrayList<>();
        for (int satu : jenis) daftar.add(AudioDeviceInfoBuilder.newBuilder().setType(satu).build());
        shadowOf(audio).setAvailableCommunicationDevices(daftar);
    }

    private boolean layarMenyala() {
        return (activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private void pip(boolean ada) {
        shadowOf(activity.getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, ada);
    }

    /**
     * Goes through the dispatcher, so the activity's registered back callback decides what
     * happens.
     */
    private void kembali() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void mulaiMenjalankanRapat() {
        halaman.mulai();

        // mulai keeps the screen on, switches audio to communication mode on the speaker and
        // starts PanggilanService.
        assertTrue(layarMenyala());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        final Intent layanan = shadowOf(activity).getNextStartedService();
        assertEquals(PanggilanService.class.getName(), layanan.getComponent().getClassName());
    }

    @Test
    public void speakerMemilihPengerasSuaraAtauEarpiece() {
        halaman.speaker(false);
        // speaker(false) picks the earpiece and speaker(true) picks the speaker, each time from
        // the available list.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
        halaman.speaker(true);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
    }

    @Test
    public void headsetSelaluMenang() {
        // A Bluetooth SCO headset is chosen even when the page asks for the speaker.
        perangkat(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        halaman.speaker(true);
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.getCommunicationDevice().getType());
    }

    @Test
    public void selesaiDanOnDestroyMengakhiriRapat() {
        halaman.mulai();
        halaman.selesai();

        // selesai undoes each step of mulai: screen flag cleared, normal audio mode, communication
        // device cleared, service stopped.
        assertFalse(layarMenyala());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        assertEquals(PanggilanService.class.getName(),
            shadowOf(activity).getNextStoppedService().getComponent().getClassName());

        halaman.mulai();
        // Destroying the activity ends a running meeting too, so audio mode and service do not
        // outlive it.
        pengendali.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(PanggilanService.class.getName(),
            shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void kembaliDalamRapatMasukGambarDalamGambar() {
        pip(true);
        halaman.mulai();
        kembali();
        // In a meeting with picture-in-picture available, Back shrinks the activity instead of
        // moving the task back.
        assertTrue(activity.isInPictureInPictureMode());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void kembaliTanpaPipAtauDiLuarRapat() {
        // Di luar rapat, WebView mundur selama bisa.
        Inang.web(activity).setCanGoBack(true);
        kembali();
        // Outside a meeting, Back first walks the WebView's history.
        assertEquals(1, Inang.web(activity).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Tidak bisa mundur lagi: aplikasi ke belakang.
        Inang.web(activity).setCanGoBack(false);
        kembali();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // Dalam rapat tanpa gambar-dalam-gambar: aplikasi ke belakang, WebView tidak mundur.
        siapkan();
        pip(false);
        Inang.web(activity).setCanGoBack(true);
        halaman.mulai();
        kembali();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // In a meeting, the WebView history is left alone even though it could go back.
        assertEquals(0, Inang.web(activity).getGoBackInvocations());
    }

    @Test
    public void perubahanPipSampaiKeHalaman() {
        // Each change of picture-in-picture mode reaches the page as a jalvelor-pip event carrying
        // the new state.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals("window.dispatchEvent(new CustomEvent('jalvelor-pip',{detail:true}))",
            Inang.web(activity).getLastEvaluatedJavascript());
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals("window.dispatchEvent(new CustomEvent('jalvelor-pip',{detail:false}))",
            Inang.web(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void unduhanDiserahkanKePengelolaUnduhan() {
        final String url = "https://meet.contoh.example/berkas/laporan.pdf";
        // The cookie set for the URL is expected to travel with the download request as a Cookie
        // header.
        CookieManager.getInstance().setCookie(url, "sesi=abc123");
        // The file name comes from the Content-Disposition header and becomes both the title and
        // the name under Download.
        Inang.web(activity).getDownloadListener().onDownloadStart(url, "Peramban/1.0",
            "attachment; filename=\"laporan.pdf\"", "application/pdf", 2048);

        final ShadowDownloadManager pengelola =
            shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request reaches DownloadManager.
        assertEquals(1, pengelola.getRequestCount());
        final ShadowDownloadManager.ShadowRequest permintaan = shadowOf(pengelola.getRequest(0));
        assertEquals(url, permintaan.getUri().toString());
        assertTrue(permintaan.getRequestHeaders().contains(Pair.create("Cookie", "sesi=abc123")));
        assertTrue(permintaan.getRequestHeaders().contains(Pair.create("User-Agent", "Peramban/1.0")));
        assertEquals("laporan.pdf", permintaan.getTitle().toString());
        assertTrue(permintaan.getDestination().getPath().endsWith("/Download/laporan.pdf"));
        assertEquals("Mengunduh laporan.pdf ke folder Download", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unduhanBukanHttpDitolak() {
        // A blob: URL is not http(s), so DownloadManager gets no request and the user is told by
        // toast instead.
        Inang.web(activity).getDownloadListener().onDownloadStart("blob:https://meet.contoh.example/1",
            "Peramban/1.0", "", "application/pdf", 2048);
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE))
            .getRequestCount());
        assertEquals("Berkas ini tidak dapat diunduh dari aplikasi.", ShadowToast.getTextOfLatestToast());
    }
}
