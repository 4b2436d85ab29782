package com.lormerio.mobile.core.sync

data class AccountSyncVault(
    val version: Int = 3,
    val activeId: String?,
    val profiles: List<AccountSyncProfile>,
    val favorites: List<AccountSyncRecordGroup<AccountSyncFavorite>>,
    val watchProgress: List<AccountSyncRecordGroup<AccountSyncWatch>>,
    val language: String,
    val clientUpdatedAt: Long,
) {
    /**
     * Masked so logs never reveal profiles, favorites, watch progress or language.
     */
    override fun toString(): String = "<protected-account-sync-vault>"
}
