package com.lormerio.mobile.core.sync

data class AccountSyncRemoteSnapshot(
    val vault: AccountSyncVault?,
    val updatedAt: Long?,
) {
    init {
        // Both values must be null or both set; otherwise require throws IllegalArgumentException.
        require((vault == null) == (updatedAt == null)) {
            "Vault and server revision must either both be present or both be absent"
        }
    }

    override fun toString(): String = "<protected-account-sync-snapshot>"
}
