/*
 * Adapts the held view model's cancelLiveFullscreen into a no-argument callable.
 */
package com.lormerio.mobile.ui

class CancelLiveFullscreenRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.cancelLiveFullscreen()
  }
}
