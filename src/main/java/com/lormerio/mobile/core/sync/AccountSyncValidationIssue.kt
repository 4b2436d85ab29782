package com.lormerio.mobile.core.sync

/**
 * One value per broken rule; a result can hold several at once.
 */
enum class AccountSyncValidationIssue {
    INVALID_VERSION,
    TOO_MANY_PROFILES,
    DUPLICATE_PROFILE_ID,
    INVALID_PROFILE,
    INVALID_ACTIVE_ID,
    TOO_MANY_FAVORITE_GROUPS,
    INVALID_FAVORITE_GROUP,
    TOO_MANY_WATCH_GROUPS,
    INVALID_WATCH_GROUP,
    INVALID_LANGUAGE,
    INVALID_CLIENT_TIMESTAMP,
    TRANSPORT_TOO_LARGE,
}
