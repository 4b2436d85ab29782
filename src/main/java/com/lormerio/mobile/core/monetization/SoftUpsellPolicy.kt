/*
 * Decides from the snapshot, entitlement, context and current time whether a soft upsell may
 * appear; any check can veto it.
 */
package com.lormerio.mobile.core.monetization

object SoftUpsellPolicy {
    private const val debounceSeconds = 4L * 60L
    private const val debounceActions = 6
    private const val cooldownMs = 24L * 60L * 60L * 1000L
    /**
     * Every context except NAVIGATION.
     */
    private val forbidden = SoftUpsellContext.entries - SoftUpsellContext.NAVIGATION

    fun shouldShow(
        snapshot: SoftUpsellSnapshot,
        entitlement: EntitlementState,
        context: SoftUpsellContext,
        nowEpochMs: Long,
    ): Boolean {
        if (entitlement.hasPremiumFeatures || entitlement.access != AccessLevel.FREE) return false
        if (context in forbidden) return false
        // Needs at least 240 seconds and 6 actions of navigation, and no show yet this session.
        if (snapshot.sessionNumber < 1 ||
            snapshot.activeNavigationSeconds < debounceSeconds ||
            snapshot.navigationActions < debounceActions ||
            snapshot.shownThisSession >= 1
        ) return false
        // With no prior show, the cooldown passes; a show 23 hours ago gives 82,800,000 ms, below
        // 86,400,000, so the result is false.
        return snapshot.lastShownAtEpochMs?.let { nowEpochMs - it >= cooldownMs } ?: true
    }
}
