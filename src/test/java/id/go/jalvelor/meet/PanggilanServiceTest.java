/*
 * Job 4: PanggilanService as Android starts it, with the meeting notification and the foreground
 * types that follow the granted permissions.
 */
package id.go.jalvelor.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class PanggilanServiceTest {

    /**
     * Permissions are granted before create, so the service sees them when it picks its foreground
     * types; with no arguments, nothing is granted.
     */
    private static ServiceController<PanggilanService> mulai(String... izin) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(izin);
        // startCommand(0, 1) delivers one start with no flags and start id 1.
        return Robolectric.buildService(PanggilanService.class).create().startCommand(0, 1);
    }

    @Test
    public void layananMemasangNotifikasiRapat() {
        final ServiceController<PanggilanService> pengendali = mulai(Manifest.permission.RECORD_AUDIO);
        final PanggilanService layanan = pengendali.get();
        final ShadowService bayangan = shadowOf(layanan);

        final NotificationManager nm = layanan.getSystemService(NotificationManager.class);
        // The channel is expected at low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW,
            nm.getNotificationChannel("rapat-berlangsung").getImportance());
        final Notification pemberitahuan = bayangan.getLastForegroundNotification();
        assertEquals("rapat-berlangsung", pemberitahuan.getChannelId());
        assertEquals("Rapat sedang berlangsung. Ketuk untuk kembali ke rapat.",
            pemberitahuan.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while the meeting runs.
        assertTrue((pemberitahuan.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        final Intent ketuk = shadowOf(pemberitahuan.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), ketuk.getComponent().getClassName());
        // These exact flags bring the running MainActivity forward rather than stacking a new one
        // on the tap.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            ketuk.getFlags());
        // With RECORD_AUDIO alone, the type is microphone only, with no camera bit.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, layanan.getForegroundServiceType());
        // The foreground notification is the one posted under PanggilanService.ID.
        assertEquals(pemberitahuan, shadowOf(nm).getNotification(PanggilanService.ID));

        pengendali.destroy();
        // Destroying the service removes the notification.
        assertNull(shadowOf(nm).getNotification(PanggilanService.ID));
    }

    @Test
    public void jenisLayananMengikutiIzin() {
        // Each test gets a fresh application, so RECORD_AUDIO from the other test is not granted
        // here and the type is camera alone.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
            mulai(Manifest.permission.CAMERA).get().getForegroundServiceType());

        // Tanpa izin mikrofon maupun kamera, layanan berhenti sendiri tanpa notifikasi.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Neither permission is held now, so the service has no foreground type to use.
        final ShadowService bayangan = shadowOf(mulai().get());
        assertTrue(bayangan.isStoppedBySelf());
        assertNull(bayangan.getLastForegroundNotification());
    }
}
