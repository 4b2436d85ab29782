/*
 * Adapts the held view model's showLiveFullscreen into a no-argument callable.
 */
package com.lormerio.mobile.ui

class ShowLiveFullscreenRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.showLiveFullscreen()
  }
}
