/*
 * Decides whether a trial may be offered and builds the claimed preview record from the prior
 * stored record and a request. canShowTrialCopy is the shared eligibility check, and
 * startVerifiedLifetimePreview re-runs it among its preconditions before returning a record for
 * the caller to persist.
 */
package com.lormerio.mobile.core.monetization

object TrialPolicy {
    fun canShowTrialCopy(request: TrialStartRequest): Boolean =
        request.accountConfirmed &&
            request.accountEligibility == TrialEligibility.ELIGIBLE &&
            request.storeEligibility == TrialEligibility.ELIGIBLE

    /**
     * Each failed require throws IllegalArgumentException before any record is built.
     */
    fun startVerifiedLifetimePreview(
        previous: TrialRecord,
        request: TrialStartRequest,
        nowEpochMs: Long,
    ): TrialRecord {
        require(nowEpochMs >= 0)
        val productId = request.selectedProduct
        require(productId == "premium_lifetime_v2")
        require(request.userConfirmed)
        require(request.verifiedLifetimePreview)
        require(canShowTrialCopy(request))
        // An already claimed record comes back unchanged, so repeating a start never moves
        // startedAtEpochMs later.
        if (previous.claimed) return previous
        return TrialRecord(claimed = true, startedAtEpochMs = nowEpochMs, product = productId, verifiedAccountPreview = true)
    }
}
