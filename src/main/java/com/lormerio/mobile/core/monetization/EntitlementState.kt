/*
 * Describes the user's access level with its purchase metadata and derives feature limits from it.
 * TRIAL, PREMIUM, BILLING_GRACE and LIFETIME unlock the premium limits and ad-free use. FREE and
 * EXPIRED allow external ads.
 */
package com.lormerio.mobile.core.monetization

data class EntitlementState(
    val access: AccessLevel,
    val source: String? = null,
    val product: String? = null,
    val expiresAtEpochMs: Long? = null,
    val graceUntilEpochMs: Long? = null,
    val verifiedAtEpochMs: Long? = null,
    val willRenew: Boolean = false,
) {
    val hasPremiumFeatures: Boolean
        get() = access in setOf(AccessLevel.TRIAL, AccessLevel.PREMIUM, AccessLevel.BILLING_GRACE, AccessLevel.LIFETIME)
    /**
     * Example: TRIAL gives 12 playlists and 5 devices, while FREE or EXPIRED gives 1 and 3.
     */
    val maxPlaylists: Int get() = if (hasPremiumFeatures) 12 else 1
    val maxDevices: Int get() = if (hasPremiumFeatures) 5 else 3
    val cloudSyncAllowed: Boolean get() = true
    val adFree: Boolean get() = hasPremiumFeatures
    val externalAdsAllowed: Boolean get() = access in setOf(AccessLevel.FREE, AccessLevel.EXPIRED)

    /**
     * Prints only the access level, masks source and product, and leaves out the timestamps and
     * the renewal flag.
     */
    override fun toString(): String = "EntitlementState(access=$access, source=<protected>, product=<protected>)"

    companion object { val FREE = EntitlementState(AccessLevel.FREE) }
}
