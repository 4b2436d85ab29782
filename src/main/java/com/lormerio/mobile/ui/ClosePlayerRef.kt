/*
 * Adapts the held view model's closePlayer into a no-argument callable.
 */
package com.lormerio.mobile.ui

class ClosePlayerRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.closePlayer()
  }
}
