/*
 * Single-argument callable passing its product id straight to the view model's selectPlan.
 */
package com.lormerio.mobile.ui

class SelectPlanRef(private val receiver: LormeRioViewModel) : (String) -> Unit {
  override fun invoke(productId: String) {
    receiver.selectPlan(productId)
  }
}
