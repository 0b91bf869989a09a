/*
 * Stand-in for LiveKit's Android SDK (io.livekit:livekit-android), which cannot run here: it needs
 * WebRTC's native Android libraries, which do not load on the JVM, and a LiveKit server. It holds
 * only the members BagiLayar.kt calls; the room it creates is the one in room/Room.kt.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context, options: RoomOptions, overrides: LiveKitOverrides): Room = Room()
}

class RoomOptions

class LiveKitOverrides(val audioOptions: AudioOptions)

class AudioOptions(val audioHandler: NoAudioHandler)

class ConnectOptions(val autoSubscribe: Boolean)
