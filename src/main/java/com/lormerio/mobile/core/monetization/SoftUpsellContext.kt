/*
 * Names the places where an upsell might be requested; the policy rejects every value except
 * NAVIGATION.
 */
package com.lormerio.mobile.core.monetization

enum class SoftUpsellContext {
    /** Única superficie contextual autorizada. */
    NAVIGATION,
    ONBOARDING, AUTHENTICATION, PLAYLIST_SETUP, ACTIVE_PLAYBACK, MINIPLAYER_PLAYBACK,
    PLAYBACK_CONTROLS, LOADING, ERROR, PURCHASE_FLOW, CONSENT_FLOW, APP_BACKGROUND, APP_EXIT
}
