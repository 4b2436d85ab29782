/*
 * Adapts the held view model's restorePurchases into a no-argument callable.
 */
package com.lormerio.mobile.ui

class RestorePurchasesRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.restorePurchases()
  }
}
