package com.lormerio.mobile.core.sync

/**
 * Reasons a sync or delete attempt can fail.
 */
enum class AccountSyncFailure {
    UNAUTHORIZED,
    CONFLICT_EXHAUSTED,
    NETWORK,
    PROTOCOL,
    INVALID_LOCAL_DATA,
    HTTP,
}
