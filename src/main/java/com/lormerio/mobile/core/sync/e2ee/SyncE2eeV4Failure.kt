/*
 * Lists the categories a failed sync can report through SyncE2eeV4Outcome.Failed.
 */
package com.lormerio.mobile.core.sync.e2ee

enum class SyncE2eeV4Failure {
    UNAUTHORIZED,
    NETWORK,
    PROTOCOL,
    HTTP,
    CONFLICT_EXHAUSTED,
    AUTHENTICATION,
}
