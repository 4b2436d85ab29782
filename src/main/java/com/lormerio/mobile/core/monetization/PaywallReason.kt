package com.lormerio.mobile.core.monetization

/** Surfaces where a paywall may be shown. */
enum class PaywallReason {
    /**
     * Every entry passes the PaywallPolicy reason check, so new entries need no policy change.
     */
    VOD_AD_GATE,
    LIVE_FULLSCREEN_AD_GATE,
    ADD_SECOND_PLAYLIST,
    ENABLE_CLOUD_SYNC,
    LINK_ADDITIONAL_DEVICE,
    OPEN_NEXCORE,
    SETTINGS_UPGRADE,
}
