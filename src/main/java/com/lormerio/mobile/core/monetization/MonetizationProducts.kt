/*
 * Collects the three store product ids into the one set that verified entitlements must match.
 */
package com.lormerio.mobile.core.monetization

object MonetizationProducts {
    val ALL: Set<String> = setOf(
        MonetizationContract.MONTHLY_PRODUCT,
        MonetizationContract.YEARLY_PRODUCT,
        MonetizationContract.LIFETIME_PRODUCT,
    )
}
