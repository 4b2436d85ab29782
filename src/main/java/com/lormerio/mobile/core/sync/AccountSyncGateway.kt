package com.lormerio.mobile.core.sync

/**
 * Remote vault storage: reads a snapshot, writes with the updatedAt the caller last read, and
 * deletes the vault.
 */
interface AccountSyncGateway {
    val isConfigured: Boolean

    suspend fun read(): AccountSyncTransportResult<AccountSyncRemoteSnapshot>

    suspend fun write(
        vault: AccountSyncVault,
        expectedUpdatedAt: Long?,
    ): AccountSyncTransportResult<Unit>

    suspend fun delete(): AccountSyncTransportResult<Unit>
}
