/*
 * Stand-in for LiveKit's room events (see LiveKit.kt for why LiveKit is stood in for): only the
 * disconnect, with the error that ended the connection, or null when the app disconnected.
 */
package io.livekit.android.events

sealed class RoomEvent {
    class Disconnected(val error: Exception?) : RoomEvent()
}
