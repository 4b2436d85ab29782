/*
 * Adapts the held view model's playbackEnded into a no-argument callable.
 */
package com.lormerio.mobile.ui

class PlaybackEndedRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.playbackEnded()
  }
}
