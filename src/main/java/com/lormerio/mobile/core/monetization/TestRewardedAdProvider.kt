/*
 * Shows a test rewarded ad through the gateway, but only when the safety policy allows it.
 */
package com.lormerio.mobile.core.monetization

class TestRewardedAdProvider(
    private val gateway: AdGateway,
    private val context: AdContext,
) : SimulatedPrePlayAdProvider {
    override suspend fun show(playbackIntentId: String): SimulatedAdOutcome {
        // The decision is always made as a free user.
        val decision = AdSafetyPolicy.decide(
            EntitlementState.FREE,
            context,
            gateway.configuration,
            true,
        )
        if (decision != AdDecision.TEST_REWARDED_ELIGIBLE) return SimulatedAdOutcome.UNAVAILABLE
        // A refused request also maps to UNAVAILABLE, so this provider never returns FAILED or
        // CONSENT_DENIED.
        return if (gateway.requestRewarded(AdMobTestIds.REWARDED_ANDROID)) SimulatedAdOutcome.COMPLETED else SimulatedAdOutcome.UNAVAILABLE
    }
}
