/*
 * Foreground service started by MainActivity.mulaiRapat and stopped by selesaiRapat. Each start
 * builds an ongoing call notification whose tap brings the existing activity back to the front. On
 * API 34 and above, it declares microphone and camera types only for permissions already granted,
 * and it stops itself when neither permission is held.
 */
package id.go.jalvelor.meet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Layanan latar depan yang menampilkan notifikasi "rapat berlangsung" selama rapat.
 */
public class PanggilanService extends Service {

    /**
     * The channel id is used both by buatKanal and by the notification builder, so both must
     * always use the same string.
     */
    static final String CHANNEL = "rapat-berlangsung";
    static final int ID = 7;

    @Override
    public IBinder onBind(Intent maksud) {
        // Binding is not supported, so the service can only be started and stopped.
        return null;
    }

    @Override
    public int onStartCommand(Intent maksud, int bendera, int mulaiId) {
        // On API 26 and above, the channel must exist before the notification is posted. Creating
        // it on every start keeps that order.
        buatKanal();

        // SINGLE_TOP with REORDER_TO_FRONT brings the running activity forward instead of stacking
        // a new copy.
        final Intent kembali = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        final PendingIntent ketuk = PendingIntent.getActivity(
            this, 0, kembali,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final Notification pemberitahuan = new NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Batang Hari Meet")
            .setContentText("Rapat sedang berlangsung. Ketuk untuk kembali ke rapat.")
            .setContentIntent(ketuk)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Jenis layanan hanya disebut untuk izin yang sudah diberikan.
            int jenis = 0;
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                jenis |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            if (checkSelfPermission(android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                jenis |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            if (jenis == 0) {
                // Tanpa izin mikrofon maupun kamera, layanan tidak dijalankan.
                stopSelf();
                return START_NOT_STICKY;
            }
            startForeground(ID, pemberitahuan, jenis);
        } else {
            startForeground(ID, pemberitahuan);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // only a new mulaiRapat restarts it.
        return START_NOT_STICKY;
    }

    private void buatKanal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        final NotificationChannel kanal = new NotificationChannel(
            CHANNEL, "Rapat berlangsung", NotificationManager.IMPORTANCE_LOW);
        kanal.setDescription("Menjaga sambungan rapat saat aplikasi berjalan di latar");

        final NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(kanal);
    }
}
