/*
 * Single-argument callable passing its flag straight to the view model's setAutoplay.
 */
package com.lormerio.mobile.ui

class SetAutoplayRef(private val receiver: LormeRioViewModel) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) {
    receiver.setAutoplay(enabled)
  }
}
