/*
 * Carries the ad flags and consent read by AdSafetyPolicy. Construction throws
 * IllegalArgumentException if production ads are enabled, or if test ads are enabled without
 * useTestIdsOnly.
 */
package com.lormerio.mobile.core.monetization

data class AdRuntimeConfiguration(
    val productionAdsEnabled: Boolean = false,
    val testAdsEnabled: Boolean = true,
    val useTestIdsOnly: Boolean = true,
    val consent: ConsentState = ConsentState.UNKNOWN,
) {
    init {
        require(!productionAdsEnabled) { "Production ads require explicit approval" }
        require(!testAdsEnabled || useTestIdsOnly) { "Development ads must use official test IDs" }
    }
}
