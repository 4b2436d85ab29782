/*
 * Holds the current entitlement in a state flow, first computed from the stored trial state at the
 * injected clock. A lifetime preview goes through TrialPolicy and is written to the store before
 * the flow changes. refreshLocalClock recomputes from the store only while access is FREE, TRIAL
 * or EXPIRED. A PREMIUM, BILLING_GRACE or LIFETIME value set by acceptVerifiedEntitlement
 * therefore stays until replaced.
 */
package com.lormerio.mobile.core.monetization

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MonetizationController(
    private val trialStore: TrialStateStore,
    val purchases: PurchaseGateway = DisabledPurchaseGateway,
    val ads: AdGateway = DisabledAdGateway,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private val mutableEntitlement = MutableStateFlow(
        trialStore.read().entitlement(nowMillis())
    )

    val entitlement: StateFlow<EntitlementState> = mutableEntitlement.asStateFlow()

    fun acceptVerifiedLifetimePreview(request: TrialStartRequest) {
        val updated = TrialPolicy.startVerifiedLifetimePreview(trialStore.read(), request, nowMillis())
        trialStore.write(updated)
        mutableEntitlement.value = updated.entitlement(nowMillis())
    }

    fun refreshLocalClock() {
        if (mutableEntitlement.value.access in setOf(AccessLevel.FREE, AccessLevel.TRIAL, AccessLevel.EXPIRED)) {
            mutableEntitlement.value = trialStore.read().entitlement(nowMillis())
        }
    }

    fun acceptVerifiedEntitlement(value: EntitlementState) {
        require(
            value.access in setOf(
                AccessLevel.TRIAL,
                AccessLevel.PREMIUM,
                AccessLevel.BILLING_GRACE,
                AccessLevel.LIFETIME,
            )
        )
        // A failed require throws IllegalArgumentException before the assignment, so the current
        // value stays unchanged.
        require(value.source != null && value.product in MonetizationProducts.ALL)
        mutableEntitlement.value = value
    }
}
