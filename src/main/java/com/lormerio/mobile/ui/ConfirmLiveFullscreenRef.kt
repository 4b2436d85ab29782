/*
 * Adapts the held view model's confirmLiveFullscreen into a no-argument callable.
 */
package com.lormerio.mobile.ui

class ConfirmLiveFullscreenRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.confirmLiveFullscreen()
  }
}
