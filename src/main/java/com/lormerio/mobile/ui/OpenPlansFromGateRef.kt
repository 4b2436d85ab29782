/*
 * Adapts the held view model's openPlansFromGate into a no-argument callable.
 */
package com.lormerio.mobile.ui

class OpenPlansFromGateRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.openPlansFromGate()
  }
}
