/*
 * Error kinds the UI state can carry; FavoriteToggleUpdate sets FAVORITE_LIMIT.
 */
package com.lormerio.mobile.ui

enum class SafeUiError {
    INVALID_SOURCE,
    INSECURE_SOURCE,
    EXPIRED_SOURCE,
    ACCESS_DENIED,
    NETWORK,
    INVALID_PLAYLIST,
    TOO_LARGE,
    PROVIDER,
    PROFILE_LIMIT,
    SECURE_STORE,
    FAVORITE_LIMIT,
    PURCHASE_NOT_CONFIGURED,
}
