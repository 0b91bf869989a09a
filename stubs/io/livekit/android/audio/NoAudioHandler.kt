/*
 * Stand-in for LiveKit's audio handler that leaves audio focus and routing alone (see LiveKit.kt
 * for why LiveKit is stood in for). The stand-in room handles no audio at all.
 */
package io.livekit.android.audio

class NoAudioHandler
