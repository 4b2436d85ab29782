package com.lormerio.mobile.ui

/**
 * Function value that calls purchaseSelectedPlan on the held model every time.
 */
class PurchaseSelectedPlanRef48(private val receiver: LormeRioViewModel) : () -> Unit {
  override fun invoke() {
    receiver.purchaseSelectedPlan()
  }
}
