package com.lormerio.mobile.ui

/**
 * Each call forwards to playbackReady; PlaybackReadyRef38 forwards the same way.
 */
class PlaybackReadyRef31(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.playbackReady()
  }
}
