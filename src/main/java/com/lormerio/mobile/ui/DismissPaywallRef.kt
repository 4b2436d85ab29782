/*
 * Adapts the held view model's dismissPaywall into a no-argument callable.
 */
package com.lormerio.mobile.ui

class DismissPaywallRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.dismissPaywall()
  }
}
