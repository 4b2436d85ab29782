/*
 * Adapts the sync gateway into a read-only legacy v3 source. It makes one gateway read, keeps only
 * the vault from a successful snapshot, and passes every other outcome through as the same case.
 */
package com.lormerio.mobile.core.sync.e2ee

import com.lormerio.mobile.core.sync.AccountSyncGateway
import com.lormerio.mobile.core.sync.AccountSyncTransportResult
import com.lormerio.mobile.core.sync.AccountSyncVault

class AccountSyncLegacyV3VaultReader(
    private val gateway: AccountSyncGateway,
) : LegacyV3VaultReader {
    override val isConfigured: Boolean get() = gateway.isConfigured
    /**
     * Each call makes a fresh gateway.read(), and nothing is cached between calls.
     */
    override suspend fun readOnce(): AccountSyncTransportResult<AccountSyncVault?> =
        when (val result = gateway.read()) {
            is AccountSyncTransportResult.Success ->
                AccountSyncTransportResult.Success(result.value.vault)
            AccountSyncTransportResult.Disabled -> AccountSyncTransportResult.Disabled
            AccountSyncTransportResult.Unauthorized -> AccountSyncTransportResult.Unauthorized
            AccountSyncTransportResult.Conflict -> AccountSyncTransportResult.Conflict
            is AccountSyncTransportResult.HttpFailure -> result
            AccountSyncTransportResult.NetworkFailure -> AccountSyncTransportResult.NetworkFailure
            AccountSyncTransportResult.ProtocolFailure -> AccountSyncTransportResult.ProtocolFailure
        }
}
