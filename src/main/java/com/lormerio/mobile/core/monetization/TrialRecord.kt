/*
 * Holds the stored preview claim and derives the current entitlement from it on each call. No
 * expiry is stored; the end time is recomputed from startedAtEpochMs every time.
 */
package com.lormerio.mobile.core.monetization

data class TrialRecord(
    val claimed: Boolean = false,
    val startedAtEpochMs: Long? = null,
    val product: String? = null,
    val verifiedAccountPreview: Boolean = false,
) {
    fun entitlement(nowEpochMs: Long): EntitlementState {
        // A record that is claimed but not verified, or has no start time, still yields FREE.
        if (!verifiedAccountPreview) return EntitlementState.FREE
        val start = startedAtEpochMs ?: return EntitlementState.FREE
        // The preview lasts seven days from its start.
        val end = start + 604_800_000L
        // The end is exclusive: with start 1_000, now 604_800_999 gives TRIAL and now 604_801_000
        // gives EXPIRED.
        return if (nowEpochMs < end) {
            EntitlementState(
                access = AccessLevel.TRIAL,
                source = "verified_account_preview_v2",
                product = product,
                expiresAtEpochMs = end,
                verifiedAtEpochMs = start,
            )
        } else {
            EntitlementState(access = AccessLevel.EXPIRED, product = product, expiresAtEpochMs = end)
        }
    }
}
