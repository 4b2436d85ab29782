/*
 * Gateway for when account sync is not set up: it reports itself unconfigured and answers every
 * read, write and delete with Disabled, doing no work.
 */
package com.lormerio.mobile.core.sync

object DisabledAccountSyncGateway : AccountSyncGateway {
    override val isConfigured: Boolean = false

    override suspend fun read(): AccountSyncTransportResult<AccountSyncRemoteSnapshot>
        = AccountSyncTransportResult.Disabled

    override suspend fun write(
        vault: AccountSyncVault,
        expectedUpdatedAt: Long?,
    ): AccountSyncTransportResult<Unit> = AccountSyncTransportResult.Disabled

    override suspend fun delete(): AccountSyncTransportResult<Unit>
        = AccountSyncTransportResult.Disabled
}
