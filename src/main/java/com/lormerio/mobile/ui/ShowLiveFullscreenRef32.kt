package com.lormerio.mobile.ui

/**
 * Function value that calls showLiveFullscreen on the held view model per call.
 */
class ShowLiveFullscreenRef32(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.showLiveFullscreen()
  }
}
