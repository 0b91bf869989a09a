/*
 * Stand-in for LiveKit's Room (see LiveKit.kt for why LiveKit is stood in for). connect opens a
 * plain TCP connection to the host and port of the ws/wss URL, where the LiveKit server would be,
 * and fails with that connection's own exception. When the server closes it, events emits
 * Disconnected with that error; disconnect() closes it and emits Disconnected with none. The
 * screen-capture device is not rebuilt: setScreenShareEnabled only succeeds while connected and
 * with the consent result data.
 */
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import java.io.EOFException
import java.io.IOException
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext

class Room internal constructor() {
    // The last event is replayed, so a disconnect before anyone collects is not lost.
    private val aliran = MutableSharedFlow<RoomEvent>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events = RoomEvents(aliran)
    val localParticipant = LocalParticipant(this)

    @Volatile
    private var soket: Socket? = null
    internal val tersambung get() = soket != null

    suspend fun connect(url: String, token: String, options: ConnectOptions) {
        val alamat = URI(url)
        val port = if (alamat.port != -1) alamat.port else if (alamat.scheme == "wss") 443 else 80
        val baru = withContext(Dispatchers.IO) { Socket(alamat.host, port) }
        soket = baru
        thread(isDaemon = true) {
            val galat = try {
                while (baru.getInputStream().read() != -1) { }
                EOFException("The server closed the connection")
            } catch (e: IOException) {
                e
            }
            putus(baru, galat)
        }
    }

    fun disconnect() {
        soket?.let { putus(it, null) }
    }

    fun release() = disconnect()

    @Synchronized
    private fun putus(lama: Socket, galat: Exception?) {
        // Only the first end of a connection counts: a local close makes the reader fail too.
        if (soket !== lama) return
        soket = null
        runCatching { lama.close() }
        aliran.tryEmit(RoomEvent.Disconnected(galat))
    }
}

class RoomEvents(val events: SharedFlow<RoomEvent>)

class LocalParticipant internal constructor(private val room: Room) {
    fun setScreenShareEnabled(enabled: Boolean, params: ScreenCaptureParams): Boolean =
        enabled && room.tersambung && params.mediaProjectionPermissionResultData != null
}
