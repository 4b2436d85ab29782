package com.lormerio.mobile.ui

/**
 * Each call forwards to playbackReady, exactly as MiniPlayerPlaybackReadyRef does too.
 */
class PlayerPlaybackReadyRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.playbackReady()
  }
}
