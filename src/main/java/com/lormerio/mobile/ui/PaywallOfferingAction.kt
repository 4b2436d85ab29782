/*
 * Binds one store offering to a selection callback, which receives that offering's
 * canonicalProduct string when invoked.
 */
package com.lormerio.mobile.ui

import com.lormerio.mobile.core.monetization.StoreOffering

internal class PaywallOfferingAction(
  private val onSelect: (String) -> Unit,
  private val offering: StoreOffering,
) : () -> Unit {
  override fun invoke() = onSelect(offering.canonicalProduct)
}
