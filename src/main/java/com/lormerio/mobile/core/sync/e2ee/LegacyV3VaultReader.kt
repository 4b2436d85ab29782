/*
 * isConfigured reports whether a v3 source exists; readOnce wraps its vault in a transport result
 * whose success value may be null.
 */
package com.lormerio.mobile.core.sync.e2ee

import com.lormerio.mobile.core.sync.AccountSyncTransportResult
import com.lormerio.mobile.core.sync.AccountSyncVault

/** Optional, read-only bridge for v3 data. */
interface LegacyV3VaultReader {
    val isConfigured: Boolean
    suspend fun readOnce(): AccountSyncTransportResult<AccountSyncVault?>
}
