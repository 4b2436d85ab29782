package com.lormerio.mobile.ui

/**
 * Each invocation forwards straight to restorePurchases, adding no state or checks.
 */
class RestorePurchasesRef46(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.restorePurchases()
  }
}
