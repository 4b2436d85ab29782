/*
 * Immutable record of one watched item's sync progress.
 */
package com.lormerio.mobile.core.sync

data class AccountSyncWatch(
    val ref: String,
    val kind: String,
    val position: Int,
    val duration: Int? = null,
    val updatedAt: Long,
    val parentRef: String? = null,
    val title: String? = null,
    val completedAt: Long? = null,
    val showTitle: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
) {
    /**
     * Constant text keeps titles, refs and positions out of logs and string templates.
     */
    override fun toString(): String = "<protected-sync-watch>"
}
