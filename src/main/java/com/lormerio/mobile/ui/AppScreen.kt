package com.lormerio.mobile.ui

/**
 * The screen LormeRioRoot shows; goBack() names every value.
 */
enum class AppScreen {
    WELCOME,
    ADD_LIST,
    VIEWER_PICKER,
    VIEWER_MANAGE,
    PROFILE_PICKER,
    LIBRARY,
    DETAILS,
    PREPLAY,
    PLAYER,
    LIVE_GUIDE,
    LIVE_GATE,
    PAYWALL,
    PROFILE,
}
