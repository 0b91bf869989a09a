/*
 * Runs one screen-share session in its own LiveKit room, with audio handling turned off and no
 * auto-subscribe. mulai closes any earlier session, stores the new room in ruang, and launches a
 * main-thread coroutine that connects, starts sharing, tells the activity and then waits for a
 * disconnect. Every late callback checks ruang === baru, so a room that was replaced or stopped
 * changes nothing.
 */
package id.go.jalvelor.meet

import android.content.Intent
import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BagiLayar(private val activity: MainActivity) {
    private val lingkup = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var tugas: Job? = null

    private var ruang: Room? = null

    fun mulai(url: String, token: String, izin: Intent) {
        // kabari is false so a restart does not tell the activity that sharing ended.
        hentikan(kabari = false)

        val baru = LiveKit.create(
            activity.applicationContext,
            RoomOptions(),
            LiveKitOverrides(
                audioOptions = AudioOptions(audioHandler = NoAudioHandler())
            )
        )
        // This is set before launch so the identity checks in the coroutine and in onStop match
        // this room.
        ruang = baru

        tugas = lingkup.launch {
            try {
                baru.connect(url, token, ConnectOptions(autoSubscribe = false))
                val berhasil = baru.localParticipant.setScreenShareEnabled(
                    true,
                    ScreenCaptureParams(
                        mediaProjectionPermissionResultData = izin,
                        onStop = {
                            lingkup.launch {
                                // onStop is not a coroutine, so it launches one to stop. A stop
                                // from an older capture is ignored.
                                if (ruang === baru) hentikan(kabari = true)
                            }
                        }
                    )
                )
                // A false result becomes an exception so the generic catch reports it as a
                // failure.
                if (!berhasil) throw IllegalStateException("Layar tidak dapat ditangkap")
                activity.kabarLayar(true, null)
                // Wait until the room reports a disconnect
                val putus = baru.events.events.first { it is RoomEvent.Disconnected }
                // A Disconnected with an error gives a message. A clean disconnect reports null.
                if (ruang === baru) {
                    tutup(baru)
                    activity.kabarLayar(
                        false,
                        if ((putus as RoomEvent.Disconnected).error != null) {
                            "Berbagi layar terputus."
                        } else {
                            null
                        }
                    )
                }
            } catch (batal: CancellationException) {
                // This is rethrown so a cancel from hentikan is not reported as a failure, because
                // hentikan has already closed the room.
                throw batal
            } catch (e: Exception) {
                if (ruang === baru) {
                    tutup(baru)
                    activity.kabarLayar(false, "Bagikan layar gagal dimulai. Periksa koneksi lalu coba lagi.")
                }
            }
        }
    }

    fun hentikan(kabari: Boolean) {
        val lama = ruang ?: return
        tugas?.cancel()
        tugas = null
        tutup(lama)
        if (kabari) activity.kabarLayar(false, null)
    }

    private fun tutup(lama: Room) {
        // Clearing ruang first makes the coroutine's checks fail. Separate runCatching calls let
        // release run even if disconnect throws.
        ruang = null
        runCatching { lama.disconnect() }
        runCatching { lama.release() }
    }
}
