/*
 * Abstracts the remote store: read fetches the current snapshot, write uploads an envelope tied to
 * an expected revision, and delete removes it; each suspends and returns a transport result.
 */
package com.lormerio.mobile.core.sync.e2ee

import com.lormerio.mobile.core.sync.AccountSyncTransportResult

interface SyncE2eeV4Gateway {
    val isConfigured: Boolean

    suspend fun read(): AccountSyncTransportResult<SyncE2eeV4RemoteSnapshot>

    suspend fun write(
        envelope: SyncE2eeV4Envelope,
        expectedRevision: ExpectedSyncRevision,
    ): AccountSyncTransportResult<Unit>

    suspend fun delete(): AccountSyncTransportResult<Unit>
}
