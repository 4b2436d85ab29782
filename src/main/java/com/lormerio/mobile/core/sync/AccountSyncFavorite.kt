package com.lormerio.mobile.core.sync

/**
 * One favorite entry carried in sync data. toString returns a fixed string, so logging it shows
 * none of its fields.
 */
data class AccountSyncFavorite(
    val ref: String,
    val kind: String,
    val title: String? = null,
    val category: String? = null,
    val parentRef: String? = null,
    val showTitle: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
) {
    override fun toString(): String = "<protected-sync-favorite>"
}
