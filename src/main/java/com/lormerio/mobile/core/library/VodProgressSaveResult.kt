/*
 * Outcomes a progress save reports, separating stored, evicting and ignored writes.
 */
package com.lormerio.mobile.core.library

enum class VodProgressSaveResult {
    STORED,
    STORED_AND_EVICTED_OLDEST,
    IGNORED_STALE,
    IGNORED_OUTSIDE_RECENT_LIMIT,
}
