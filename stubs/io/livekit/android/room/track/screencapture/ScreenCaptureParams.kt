/*
 * Stand-in for LiveKit's screen-capture parameters (see LiveKit.kt for why LiveKit is stood in
 * for): the system's screen-capture consent result and the callback for the capture's end.
 */
package io.livekit.android.room.track.screencapture

import android.content.Intent

class ScreenCaptureParams(
    val mediaProjectionPermissionResultData: Intent?,
    val onStop: () -> Unit,
)
