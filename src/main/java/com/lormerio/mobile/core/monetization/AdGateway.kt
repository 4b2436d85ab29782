package com.lormerio.mobile.core.monetization

/** Seam between the app and the rewarded ad provider. */
interface AdGateway {
    val configuration: AdRuntimeConfiguration
    /**
     * Returns true only when a reward is reported. DisabledAdGateway always returns false.
     */
    suspend fun requestRewarded(testAdUnitId: String): Boolean
}
