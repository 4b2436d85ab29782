package com.lormerio.mobile.ui

/**
 * Each call forwards to playbackReady; PlayerPlaybackReadyRef forwards the same way.
 */
class MiniPlayerPlaybackReadyRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.playbackReady()
  }
}
