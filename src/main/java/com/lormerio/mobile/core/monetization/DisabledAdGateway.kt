package com.lormerio.mobile.core.monetization

/** No-op gateway: test ads are disabled and rewarded requests always report no reward. */
internal object DisabledAdGateway : AdGateway {
    /**
     * With testAdsEnabled = false, AdSafetyPolicy never returns TEST_REWARDED_ELIGIBLE.
     */
    override val configuration = AdRuntimeConfiguration(testAdsEnabled = false)
    override suspend fun requestRewarded(testAdUnitId: String): Boolean = false
}
