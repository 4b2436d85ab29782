package com.lormerio.mobile.ui

/**
 * Function value that calls dismissPaywall on the held view model per call.
 */
class DismissPaywallRef45(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.dismissPaywall()
  }
}
