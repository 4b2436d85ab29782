package com.lormerio.mobile.ui

/**
 * Each call forwards to playbackReady, exactly as PlaybackReadyRef31 does too.
 */
class PlaybackReadyRef38(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.playbackReady()
  }
}
