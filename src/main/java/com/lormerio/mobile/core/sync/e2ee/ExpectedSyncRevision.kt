/*
 * Describes the remote revision a write expects: none present, any revision, or an exact
 * non-negative updatedAt.
 */
package com.lormerio.mobile.core.sync.e2ee

sealed interface ExpectedSyncRevision {
    data object Missing : ExpectedSyncRevision
    data object Any : ExpectedSyncRevision
    data class Exact(val updatedAt: Long) : ExpectedSyncRevision {
        init {
            require(updatedAt >= 0)
        }
    }
}
