/*
 * NexCore is advertised only when the platform has verified it and premium features are active.
 */
package com.lormerio.mobile.core.monetization

/** Premium capabilities available on a platform. */
data class PlatformPremiumCapabilities(
    val nexCoreVerified: Boolean,
) {
    fun canAdvertiseNexCore(entitlement: EntitlementState): Boolean =
        nexCoreVerified && entitlement.hasPremiumFeatures

    companion object {
        /**
         * Unverified, so this platform never advertises NexCore.
         */
        val ANDROID_MOBILE = PlatformPremiumCapabilities(nexCoreVerified = false)
    }
}
