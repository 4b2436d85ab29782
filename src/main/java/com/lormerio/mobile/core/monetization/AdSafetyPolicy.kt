package com.lormerio.mobile.core.monetization

/** Fails closed: external ads only for free or expired users, only in opt-in contexts, and only as test rewarded ads with known, non-denied consent. */
object AdSafetyPolicy {
    private val allowed = setOf(
        AdContext.VOD_PREPLAY_OPT_IN,
        AdContext.LIVE_FULLSCREEN_OPT_IN,
    )

    fun decide(
        entitlement: EntitlementState,
        context: AdContext,
        configuration: AdRuntimeConfiguration,
        userExplicitlyOptedIn: Boolean,
    ): AdDecision = when {
        // Checks run in this order, so premium users get DISABLED even in opt-in contexts.
        !entitlement.externalAdsAllowed -> AdDecision.DISABLED
        context !in allowed -> AdDecision.FORBIDDEN_CONTEXT
        !userExplicitlyOptedIn -> AdDecision.HOUSE_ONLY
        // UNKNOWN or DENIED consent, or testAdsEnabled = false, falls back to HOUSE_ONLY.
        configuration.testAdsEnabled && configuration.consent !in setOf(ConsentState.UNKNOWN, ConsentState.DENIED) -> AdDecision.TEST_REWARDED_ELIGIBLE
        else -> AdDecision.HOUSE_ONLY
    }
}
