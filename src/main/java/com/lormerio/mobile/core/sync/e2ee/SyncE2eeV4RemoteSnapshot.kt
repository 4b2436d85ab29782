/*
 * Pairs a remote envelope with its timestamp: both set or both null, and the timestamp is
 * non-negative; toString hides the contents.
 */
package com.lormerio.mobile.core.sync.e2ee

data class SyncE2eeV4RemoteSnapshot(
    val envelope: SyncE2eeV4Envelope?,
    val updatedAt: Long?,
) {
    init {
        require((envelope == null) == (updatedAt == null))
        require(updatedAt == null || updatedAt >= 0L)
    }

    override fun toString(): String = "<protected-sync-e2ee-v4-snapshot>"
}
