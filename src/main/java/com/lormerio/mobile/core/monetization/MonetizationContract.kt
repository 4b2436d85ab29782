/*
 * Holds the compile-time constants for the monetization rules. These cover free and premium plan
 * limits, store product ids with EUR reference prices, and trial and offline grace durations. They
 * also cover rollout switches, upsell pacing and the Spanish call-to-action labels.
 * MonetizationProducts gathers the three product ids into the set that verified entitlements are
 * checked against.
 */
package com.lormerio.mobile.core.monetization

/**
 * Versioned monetization constants: plan limits, product ids, reference prices,
 * rollout flags and call-to-action copy.
 */
object MonetizationContract {
    const val VERSION: Int = 3
    const val EFFECTIVE_DATE: String = "2026-09-27"
    const val AD_LOAD_TIMEOUT_SECONDS: Long = 2

    // Free plan
    const val FREE_MAX_PLAYLISTS: Int = 1
    const val FREE_MAX_DEVICES: Int = 3
    const val SYNC_AND_DEVICE_BACKEND_READY: Boolean = false

    // Premium plan
    const val PREMIUM_MAX_PLAYLISTS: Int = 12
    const val PREMIUM_MAX_DEVICES: Int = 5
    const val CLOUD_SYNC_INCLUDED: Boolean = true
    const val MAX_VIEWER_PROFILES: Int = 8

    // Products and reference prices in EUR.
    const val MONTHLY_REFERENCE_EUR: String = "1.99"
    const val MONTHLY_PRODUCT: String = "premium_monthly_v2"
    const val YEARLY_REFERENCE_EUR: String = "14.99"
    const val YEARLY_PRODUCT: String = "premium_yearly_v2"
    const val LIFETIME_REFERENCE_EUR: String = "39.99"
    const val LIFETIME_PRODUCT: String = "premium_lifetime_v2"
    const val ENTITLEMENT_ID: String = "premium"
    const val TRIAL_DURATION_DAYS: Long = 7
    /**
     * Derived at compile time: 7 days × 24 gives 168 hours, so changing the day count moves this
     * value with it.
     */
    const val TRIAL_DURATION_HOURS: Long = TRIAL_DURATION_DAYS * 24
    const val TRIAL_INITIAL_CHARGE_REFERENCE_EUR: String = "0.00"
    const val SUBSCRIPTION_OFFLINE_GRACE_HOURS: Long = 72

    // Rollout stage: sandbox payments and test ads only.
    const val DEPLOYMENT_STAGE: String = "store_sandbox_and_test_ads"
    /**
     * Sandbox and production switches are separate flags for payments and for ads; only the
     * sandbox and test-ad flags are true here.
     */
    const val SANDBOX_PAYMENTS_ENABLED: Boolean = true
    const val PRODUCTION_PAYMENTS_ENABLED: Boolean = false
    const val TEST_ADS_ENABLED: Boolean = true
    const val PRODUCTION_ADS_ENABLED: Boolean = false

    // Interruption and upsell limits.
    const val HOUSE_FALLBACK_MAX_SECONDS: Long = 3
    const val SOFT_UPSELL_START_SESSION: Int = 1
    const val SOFT_UPSELL_MAX_PER_SESSION: Int = 1
    const val SOFT_UPSELL_ACTIVE_SECONDS: Long = 240
    const val SOFT_UPSELL_COOLDOWN_HOURS: Long = 24
    const val SOFT_UPSELL_ACTIONS: Int = 6
    const val LIVE_QUICK_RETURN_GRACE_SECONDS: Long = 120

    // Call-to-action labels.
    const val VOD_PRIMARY_ACTION: String = "Ver anuncio y reproducir"
    const val LIVE_PRIMARY_ACTION: String = "Ver anuncio y abrir pantalla completa"
    const val UNKNOWN_PREMIUM_ACTION: String = "Ver planes"
    /**
     * The day count is interpolated at compile time, so with 7 days the label reads "Probar
     * Premium 7 días".
     */
    const val ELIGIBLE_PREMIUM_ACTION: String = "Probar Premium $TRIAL_DURATION_DAYS días"
    const val PLAYBACK_INTENT_ID_KEY: String = "playback_intent_id"
}
