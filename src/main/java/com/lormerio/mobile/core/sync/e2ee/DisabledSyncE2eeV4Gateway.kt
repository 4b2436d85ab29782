/*
 * A SyncE2eeV4Gateway that reports itself as unconfigured and answers every read, write and delete
 * with the Disabled result, ignoring the envelope and the expected revision.
 */
package com.lormerio.mobile.core.sync.e2ee

import com.lormerio.mobile.core.sync.AccountSyncTransportResult

object DisabledSyncE2eeV4Gateway : SyncE2eeV4Gateway {
    override val isConfigured: Boolean = false

    /**
     * Unlike the disabled legacy reader, a read returns Disabled rather than an empty success.
     */
    override suspend fun read(): AccountSyncTransportResult<SyncE2eeV4RemoteSnapshot> {
        return AccountSyncTransportResult.Disabled
    }

    override suspend fun write(
        envelope: SyncE2eeV4Envelope,
        expectedRevision: ExpectedSyncRevision,
    ): AccountSyncTransportResult<Unit> {
        return AccountSyncTransportResult.Disabled
    }

    override suspend fun delete(): AccountSyncTransportResult<Unit> {
        return AccountSyncTransportResult.Disabled
    }
}
