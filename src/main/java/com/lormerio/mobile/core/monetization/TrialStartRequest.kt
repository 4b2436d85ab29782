/*
 * Input to TrialPolicy, which needs both eligibilities ELIGIBLE and all three flags true.
 */
package com.lormerio.mobile.core.monetization

data class TrialStartRequest(
    val selectedProduct: String,
    val accountEligibility: TrialEligibility,
    val storeEligibility: TrialEligibility,
    val accountConfirmed: Boolean,
    val userConfirmed: Boolean,
    val verifiedLifetimePreview: Boolean,
)
