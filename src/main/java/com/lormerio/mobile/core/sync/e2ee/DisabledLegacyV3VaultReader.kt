/*
 * Reports that no v3 source is configured, and each read succeeds with a null vault, so callers
 * see no legacy data instead of an error.
 */
package com.lormerio.mobile.core.sync.e2ee

import com.lormerio.mobile.core.sync.AccountSyncTransportResult
import com.lormerio.mobile.core.sync.AccountSyncVault

object DisabledLegacyV3VaultReader : LegacyV3VaultReader {
    override val isConfigured: Boolean = false

    override suspend fun readOnce(): AccountSyncTransportResult<AccountSyncVault?> {
        return AccountSyncTransportResult.Success(null)
    }
}
