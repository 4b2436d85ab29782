/*
 * Adapts the held view model's purchaseSelectedPlan into a no-argument callable.
 */
package com.lormerio.mobile.ui

class PurchaseSelectedPlanRef(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.purchaseSelectedPlan()
  }
}
