package com.lormerio.mobile.core.sync

data class AccountSyncRecordGroup<out T>(
    val version: Int = 1,
    val listId: String,
    val records: List<T>,
) {
    /**
     * Masked so logs never show the list id or its records.
     */
    override fun toString(): String = "<protected-sync-record-group>"
}
