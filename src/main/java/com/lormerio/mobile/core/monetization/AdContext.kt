package com.lormerio.mobile.core.monetization

/** Closed set of contexts in which an ad could be requested. */
enum class AdContext {
    /**
     * Only the two *_OPT_IN contexts pass AdSafetyPolicy. Every other context yields
     * FORBIDDEN_CONTEXT.
     */
    VOD_PREPLAY_OPT_IN,
    LIVE_FULLSCREEN_OPT_IN,
    SPLASH,
    ONBOARDING,
    AUTHENTICATION,
    PLAYLIST_SETUP,
    LOADING,
    ERROR,
    MINIPLAYER_PLAYBACK,
    ACTIVE_PLAYBACK,
    PLAYBACK_CONTROLS,
    RETRY,
    RECONNECT,
    BUFFER_RECOVERY,
    BACKGROUND_RETURN,
    PIP_RETURN,
    ORIENTATION_CHANGE,
    PAUSE_RESUME,
    SEEK,
    APP_EXIT,
}
