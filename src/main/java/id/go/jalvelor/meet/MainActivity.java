/*
 * Hosts the meeting web page in the bridge's WebView and lets that page control native meeting
 * features through a JavaScript interface that is installed once, in onStart. The page calls
 * Jembatan methods, which switch to the UI thread. mulaiRapat sets dalamRapat, enables automatic
 * picture-in-picture, routes audio, keeps the screen on and starts PanggilanService, and
 * selesaiRapat reverses each of these steps. dalamRapat is the shared flag that controls Back
 * handling, the leave hint, screen-share requests and the screen-capture result. Native state goes
 * back to the page as DOM CustomEvents sent with evaluateJavascript, and room links in VIEW
 * intents become page loads both at launch and when the intent arrives later.
 */
package id.go.jalvelor.meet;

import android.Manifest;
import android.app.DownloadManager;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Rational;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * True only between mulaiRapat and selesaiRapat, and read by Back handling, onUserLeaveHint,
     * mintaBagiLayar and the capture result callback.
     */
    private volatile boolean dalamRapat;
    private BagiLayar bagiLayar;
    /**
     * Registered in onCreate, before the activity starts, as the result API requires, and launched
     * only from mintaBagiLayar.
     */
    private ActivityResultLauncher<Intent> izinLayar;
    /**
     * Pending screen-share target, held only between launching the capture consent and receiving
     * its result.
     */
    private String layarUrl;
    private String layarToken;

    // Menandai bahwa jembatan JavaScript sudah dipasang, agar hanya dipasang sekali.
    private boolean jembatanTerpasang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bagiLayar = new BagiLayar(this);

        // The URL and token are read and cleared first, so every outcome leaves no pending pair
        // behind. The share starts only if the user approved, data came back, both values were set
        // and the meeting is still running. Otherwise the page gets an inactive status with a
        // message.
        izinLayar = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            hasil -> {
                final String url = layarUrl;
                final String token = layarToken;
                layarUrl = null;
                layarToken = null;

                if (hasil.getResultCode() != RESULT_OK
                        || hasil.getData() == null
                        || url == null
                        || token == null
                        || !dalamRapat) {
                    kabarLayar(false, "Bagikan layar dibatalkan.");
                    return;
                }

                // Passes the approved capture result intent, together with the saved URL and
                // token, to bagiLayar.
                bagiLayar.mulai(url, token, hasil.getData());
            });

        // Tombol Kembali diatur sendiri, supaya rapat masuk ke gambar-dalam-gambar
        // alih-alih tertutup.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // bridge can still be null at this point, so the WebView lookup is guarded here as
                // it is everywhere else in the class.
                final WebView web = bridge != null ? bridge.getWebView() : null;

                if (dalamRapat) {
                    // Bila gambar-dalam-gambar tidak tersedia, rapat dibawa ke belakang
                    // agar sambungan tidak putus.
                    if (!masukPip()) moveTaskToBack(true);
                    return;
                }

                // Di luar rapat: kembali ke laman sebelumnya, atau memindahkan aplikasi
                // ke belakang.
                if (web != null && web.canGoBack()) {
                    web.goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        });

        // Tautan yang membuka aplikasi dari awal juga diterapkan.
        bukaTautan(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Tanpa setIntent(), getIntent() tetap menunjuk yang lama dan tautan apa pun
        // yang datang sesudah aplikasi terbuka akan tak terbaca.
        setIntent(intent);
        bukaTautan(intent);
    }

    /**
     * Membuka ruang rapat dari tautan batangharimeet://room/KODE atau
     * https://meet.contoh.example/room/KODE.
     */
    private void bukaTautan(Intent intent) {
        // Intents without the VIEW action or without data are ignored without any feedback.
        if (intent == null) return;
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;

        final Uri data = intent.getData();
        if (data == null) return;

        String kode = null;
        // For the custom scheme, the host must be room and the code is the last path segment. For
        // https on the fixed host, the first segment must be room and the code is the second
        // segment, so /room/CF65 gives the segments [room, CF65] and the code CF65.
        if ("batangharimeet".equals(data.getScheme()) && "room".equals(data.getHost())) {
            // batangharimeet://room/CF65
            kode = data.getLastPathSegment();
        } else if ("https".equals(data.getScheme())
                && "meet.contoh.example".equals(data.getHost())) {
            // https://meet.contoh.example/room/CF65
            final List<String> bagian = data.getPathSegments();
            if (bagian.size() >= 2 && "room".equals(bagian.get(0))) {
                kode = bagian.get(1);
            }
        }

        // The code must be 1 to 64 letters, digits, underscores or hyphens, so the target path
        // always gains exactly one extra segment. An empty segment or one containing other
        // characters loads nothing.
        if (kode == null || !kode.matches("[A-Za-z0-9_-]{1,64}")) return;

        // URL dasar diambil dari server bridge; alamat tetap hanya cadangan.
        String dasar = "https://meet.contoh.example";
        if (bridge != null && bridge.getServerUrl() != null) {
            dasar = bridge.getServerUrl();
        }
        // One trailing slash is dropped so the join below produces a single slash. A base ending
        // in a slash followed by the code CF65 gives the base, then /room/CF65.
        if (dasar.endsWith("/")) dasar = dasar.substring(0, dasar.length() - 1);

        final String tujuan = dasar + "/room/" + kode;
        final WebView web = bridge != null ? bridge.getWebView() : null;
        if (web == null) return;

        // The load is posted to the WebView's queue and runs after the current lifecycle callback
        // returns.
        web.post(() -> web.loadUrl(tujuan));
    }

    // ------------------------------------------------------------- gambar-dalam-gambar

    private PictureInPictureParams paramPip(boolean otomatis) {
        // otomatis only has an effect on API 31 and above, where it controls whether the system
        // enters picture-in-picture on its own when the user leaves the app.
        final PictureInPictureParams.Builder pembuat = new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(3, 4)); // layar HP biasa, bukan landscape

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pembuat.setAutoEnterEnabled(otomatis)
                .setSeamlessResizeEnabled(false);
        }
        return pembuat.build();
    }

    private boolean bisaPip() {
        // Picture-in-picture needs API 26 and the system feature, and every PiP call below checks
        // this first.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private boolean masukPip() {
        if (!bisaPip()) return false;
        // Any exception from entering PiP counts as failure, so the Back handler falls back to
        // moving the task to the back.
        try {
            return enterPictureInPictureMode(paramPip(true));
        } catch (Exception e) {
            return false;
        }
    }

    private void aturPipOtomatis(boolean nyala) {
        if (!bisaPip()) return;
        // Updates the activity's PiP parameters so that automatic entry follows the meeting state,
        // and ignores any failure.
        try { setPictureInPictureParams(paramPip(nyala)); } catch (Exception e) { }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // API 31+ masuk sendiri lewat setAutoEnterEnabled.
        if (dalamRapat && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) masukPip();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean pip, Configuration konfig) {
        super.onPictureInPictureModeChanged(pip, konfig);

        // pip is joined into the script as the literal true or false, so the script text can only
        // be one of two fixed strings.
        final WebView web = bridge != null ? bridge.getWebView() : null;
        if (web == null) return;

        // Halaman diberi tahu lewat event DOM.
        // true  = tadi masuk ke pip
        // false = keluar lagi ke layar penuh
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('jalvelor-pip',{detail:" + pip + "}))",
            null
        );
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the activity becomes visible, so jembatanTerpasang limits the
        // interface, download listener and permission request to one run. If the WebView is not
        // ready yet, setup waits for a later onStart.
        if (bridge == null || bridge.getWebView() == null) return;
        if (jembatanTerpasang) return;

        final WebView web = bridge.getWebView();

        // Media boleh diputar tanpa ketukan pengguna.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // The page reaches Jembatan as window.JalveLorPanggilan. Its methods are only callable
        // from script after this registration.
        web.addJavascriptInterface(new Jembatan(this), "JalveLorPanggilan");
        web.setDownloadListener(this::unduh);
        jembatanTerpasang = true;

        mintaIzinAwal();
    }

    /**
     * Meminta izin notifikasi dan sambungan Bluetooth sejak awal.
     */
    private void mintaIzinAwal() {
        // Collects only the permissions that exist on this API level and are not yet granted, so
        // no dialog appears when all of them are already held.
        final List<String> izin = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            izin.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
            izin.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        if (!izin.isEmpty()) {
            requestPermissions(izin.toArray(new String[0]), 41);
        }
    }

    // -------------------------------------------------------------------- unduh berkas

    /**
     * Menyerahkan unduhan dari halaman ke pengelola unduhan sistem, beserta kuki
     * sesi WebView.
     */
    private void unduh(String url, String userAgent, String contentDisposition,
                       String mimeType, long panjang) {
        // Any exception while building or queuing the request ends in a failure toast instead of
        // escaping the listener.
        try {
            // Hanya tautan http/https yang dapat diunduh pengelola unduhan.
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                Toast.makeText(this, "Berkas ini tidak dapat diunduh dari aplikasi.",
                    Toast.LENGTH_LONG).show();
                return;
            }

            // The name is guessed from the URL, Content-Disposition and MIME type, and is reused
            // as the title and the destination file name.
            final String nama = URLUtil.guessFileName(url, contentDisposition, mimeType);
            final DownloadManager.Request permintaan = new DownloadManager.Request(Uri.parse(url));
            // The WebView's cookies for this URL are copied so the system downloader sends the
            // same session as the page. If there are no cookies, no header is added.
            final String kuki = CookieManager.getInstance().getCookie(url);
            if (kuki != null) permintaan.addRequestHeader("Cookie", kuki);
            permintaan.addRequestHeader("User-Agent", userAgent);
            permintaan.setMimeType(mimeType);
            permintaan.setTitle(nama);
            permintaan.setDescription("Batang Hari Meet");
            permintaan.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // From API 29 the file goes into the shared public Downloads folder. Earlier versions
            // use the app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permintaan.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nama);
            } else {
                permintaan.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, nama);
            }

            final DownloadManager pengelola = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // Without the download service, the method returns without any toast.
            if (pengelola == null) return;
            pengelola.enqueue(permintaan);
            Toast.makeText(this, "Mengunduh " + nama + " ke folder Download",
                Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Unduhan gagal dimulai.", Toast.LENGTH_LONG).show();
        }
    }

    // -------------------------------------------------------- siklus hidup rapat

    /** Rapat dimulai: PiP otomatis, layar tetap menyala, layanan latar depan berjalan. */
    void mulaiRapat() {
        // The flag is set first so that Back and leave-hint handling see the meeting at once.
        // Automatic PiP, loudspeaker routing and screen-on follow, and the service starts last.
        dalamRapat = true;
        aturPipOtomatis(true);
        // A meeting starts on the loudspeaker unless a headset is connected, in which case the
        // headset wins.
        aturKeluaranSuara(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            final Intent maksud = new Intent(this, PanggilanService.class);
            // From API 26 a background start must use startForegroundService, and PanggilanService
            // then calls startForeground in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(maksud);
            else startService(maksud);
        } catch (Exception e) {
            // Rapat tetap berjalan walau layanan gagal dimulai.
        }
    }

    // ---------------------------------------------------------------- bagikan layar

    /**
     * Permintaan bagikan layar dari halaman; hanya dilayani dari halaman sendiri dan
     * saat rapat berjalan.
     */
    void mintaBagiLayar(String url, String token) {
        final WebView web = bridge != null ? bridge.getWebView() : null;
        // The host of the current page is compared with the fixed host and with the bridge
        // server's host. A request from any other page returns with no event sent back.
        final String host = web != null && web.getUrl() != null
            ? Uri.parse(web.getUrl()).getHost() : null;
        final String hostServer = bridge != null && bridge.getServerUrl() != null
            ? Uri.parse(bridge.getServerUrl()).getHost() : null;

        if (host == null || !(host.equals("meet.contoh.example") || host.equals(hostServer))) {
            // Permintaan dari halaman lain diabaikan.
            return;
        }
        // Only ws or wss URLs are accepted, and only during a meeting. For example, an https URL
        // or a null token produces the in-room-only message.
        if (!dalamRapat || url == null || token == null
                || !(url.startsWith("wss://") || url.startsWith("ws://"))) {
            kabarLayar(false, "Bagikan layar hanya bisa dari dalam ruang rapat.");
            return;
        }

        final MediaProjectionManager mpm =
            (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (mpm == null) {
            kabarLayar(false, "HP ini tidak mendukung bagikan layar.");
            return;
        }

        // Stored before launching because the result arrives later in the izinLayar callback,
        // which reads and clears them. If the launch throws, they are cleared below.
        layarUrl = url;
        layarToken = token;
        try {
            // Sistem menampilkan dialog persetujuan tangkapan layar.
            izinLayar.launch(mpm.createScreenCaptureIntent());
        } catch (Exception e) {
            layarUrl = null;
            layarToken = null;
            kabarLayar(false, "HP ini tidak mendukung bagikan layar.");
        }
    }

    /** Kabar balik untuk halaman tentang status bagikan layar. */
    void kabarLayar(boolean aktif, String galat) {
        // Runs on the UI thread, where WebView calls must be made, so it can be called from any
        // thread.
        runOnUiThread(() -> {
            final WebView web = bridge != null ? bridge.getWebView() : null;
            if (web == null) return;
            try {
                // The message is built with JSONObject so its text is escaped as a JSON string
                // before it is joined into the script. A null message becomes JSON null.
                final JSONObject isi = new JSONObject();
                isi.put("aktif", aktif);
                isi.put("galat", galat == null ? JSONObject.NULL : galat);
                web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('jalvelor-layar',{detail:" + isi + "}))",
                    null);
            } catch (Exception e) { }
        });
    }

    /** Rapat berakhir → jasa latar pun ikut selesai, keluaran kembali ke normal. */
    void selesaiRapat() {
        // Also called from onDestroy, so each step here runs even when no meeting has been
        // started.
        dalamRapat = false;
        if (bagiLayar != null) bagiLayar.hentikan(false);
        aturPipOtomatis(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        stopService(new Intent(this, PanggilanService.class));

        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;
        // Reverses aturKeluaranSuara for each API level: the chosen device is cleared on API 31
        // and above, or speakerphone is turned off below that. Then the audio mode returns to
        // normal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice();
        else am.setSpeakerphoneOn(false);
        am.setMode(AudioManager.MODE_NORMAL);
    }

    // ------------------------------------------------------------ keluaran suara

    private static boolean headset(int tipe) {
        // Device types counted as a headset always take priority over the speaker or the earpiece
        // in aturKeluaranSuara.
        return tipe == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || tipe == AudioDeviceInfo.TYPE_WIRED_HEADSET
            || tipe == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || tipe == AudioDeviceInfo.TYPE_USB_HEADSET
            // TYPE_BLE_HEADSET baru tersedia sejak Android 12.
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && tipe == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    void aturKeluaranSuara(boolean speaker) {
        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return;

        // Communication mode is set before a device is chosen, so the routing below applies to
        // call audio.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo pilihan = null;
            // The first headset found wins and ends the scan. Otherwise the first speaker (when
            // speaker is true) or the first earpiece is kept while the scan continues. For
            // example, [earpiece, speaker, Bluetooth SCO] with speaker true picks the speaker and
            // then replaces it with SCO.
            for (AudioDeviceInfo perangkat : am.getAvailableCommunicationDevices()) {
                if (headset(perangkat.getType())) {
                    pilihan = perangkat;
                    break;
                }
                final int dicari = speaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                                           : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                if (pilihan == null && perangkat.getType() == dicari) {
                    pilihan = perangkat;
                }
            }
            // With no match, any earlier device choice is cleared so the system's default routing
            // applies.
            if (pilihan != null) am.setCommunicationDevice(pilihan);
            else am.clearCommunicationDevice();
            return;
        }

        // Before API 31 only the speakerphone switch is available. It turns on only when the
        // loudspeaker is requested and no headset output is connected.
        boolean adaHeadset = false;
        for (AudioDeviceInfo perangkat : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (headset(perangkat.getType())) adaHeadset = true;
        }
        am.setSpeakerphoneOn(speaker && !adaHeadset);
    }

    @Override
    public void onDestroy() {
        // Rapat dan layanan latar ikut dihentikan.
        selesaiRapat();
        super.onDestroy();
    }

    /**
     * Antarmuka JavaScript yang dipanggil halaman.
     */
    public static class Jembatan {
        /**
         * The WebView calls JavascriptInterface methods on a background thread, so every method
         * that changes state posts its work to the UI thread.
         */
        private final MainActivity activity;

        Jembatan(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void mulai() {
            activity.runOnUiThread(activity::mulaiRapat);
        }

        @JavascriptInterface
        public void selesai() {
            activity.runOnUiThread(activity::selesaiRapat);
        }

        @JavascriptInterface
        public void speaker(boolean nyala) {
            activity.runOnUiThread(() -> activity.aturKeluaranSuara(nyala));
        }

        @JavascriptInterface
        public void bagiLayar(String url, String token) {
            activity.runOnUiThread(() -> activity.mintaBagiLayar(url, token));
        }

        @JavascriptInterface
        public void hentikanLayar() {
            activity.runOnUiThread(() -> {
                // The check and the stop both run on the UI thread, after the page's request has
                // been handed over.
                if (activity.bagiLayar != null) activity.bagiLayar.hentikan(true);
            });
        }

        /** Nama versi aplikasi, atau string kosong bila gagal dibaca. */
        @JavascriptInterface
        public String versi() {
            try {
                // Runs directly on the calling thread because the value is returned to the page
                // instead of being posted.
                return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "";
            }
        }
    }
}
