/*
 * Syncs a local vault with its remote copy through the gateway, and can delete the remote copy.
 * synchronize first checks that the gateway is configured and that the local vault is valid. It
 * then reads the remote snapshot, merges it with the local vault, and writes the result, passing
 * the remote updatedAt that was read. On a Conflict it rereads, merges again and rewrites, up to
 * maxConflictRetries times. Any transport result other than Success is turned into an outcome by
 * toOutcomeFailure.
 */
package com.lormerio.mobile.core.sync

class AccountSyncCoordinator(
    private val gateway: AccountSyncGateway,
    private val maxConflictRetries: Int = DEFAULT_MAX_CONFLICT_RETRIES,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    init {
        // Retries must be in 0..3. With 0, the first Conflict fails at once with
        // CONFLICT_EXHAUSTED.
        require(maxConflictRetries in 0..MAX_ALLOWED_CONFLICT_RETRIES)
    }

    suspend fun synchronize(local: AccountSyncVault): AccountSyncOutcome {
        if (!gateway.isConfigured) {
            return AccountSyncOutcome.Disabled
        }
        if (!AccountSyncContract.isValid(local, nowMillis())) {
            return AccountSyncOutcome.Failed(AccountSyncFailure.INVALID_LOCAL_DATA)
        }

        val read = gateway.read()
        when (read) {
            is AccountSyncTransportResult.Success -> Unit
            else -> return read.toOutcomeFailure()
        }
        var remote = read.value
        // Any exception thrown by merge is caught and reported as INVALID_LOCAL_DATA.
        var merged = mergeOrFailure(remote.vault, local) ?: return AccountSyncOutcome.Failed(AccountSyncFailure.INVALID_LOCAL_DATA)
        var conflicts = 0
        var result = gateway.write(merged, remote.updatedAt)
        while (result is AccountSyncTransportResult.Conflict) {
            // With the default of 2, there are at most three writes: the first write plus two
            // retries. A third Conflict returns CONFLICT_EXHAUSTED.
            if (conflicts >= maxConflictRetries) {
                return AccountSyncOutcome.Failed(AccountSyncFailure.CONFLICT_EXHAUSTED)
            }
            conflicts += 1
            val latest = gateway.read()
            when (latest) {
                is AccountSyncTransportResult.Success -> Unit
                else -> return latest.toOutcomeFailure()
            }
            remote = latest.value
            // Merges into the previous merged vault rather than the original local one, so earlier
            // merge results carry forward.
            merged = mergeOrFailure(remote.vault, merged) ?: return AccountSyncOutcome.Failed(AccountSyncFailure.INVALID_LOCAL_DATA)
            result = gateway.write(merged, remote.updatedAt)
        }
        return if (result is AccountSyncTransportResult.Success) {
            // conflictsResolved counts rereads, so it is 1 when the second write succeeds.
            AccountSyncOutcome.Synced(vault = merged, conflictsResolved = conflicts)
        } else {
            // This is reached only by a non-Conflict failure from the last write.
            result.toOutcomeFailure()
        }
    }

    suspend fun deleteRemoteVault(): AccountSyncOutcome {
        if (!gateway.isConfigured) {
            return AccountSyncOutcome.Disabled
        }
        return when (val result = gateway.delete()) {
            is AccountSyncTransportResult.Success -> AccountSyncOutcome.Deleted
            else -> result.toOutcomeFailure()
        }
    }

    private fun mergeOrFailure(remote: AccountSyncVault?, local: AccountSyncVault): AccountSyncVault? {
        return runCatching {
            AccountSyncContract.merge(
                remote = remote,
                local = local,
                nowMillis = nowMillis(),
            )
        }.getOrNull()
    }

    private fun AccountSyncTransportResult<*>.toOutcomeFailure(): AccountSyncOutcome {
        // Callers only pass non-Success results. A Success here throws an IllegalStateException.
        return when (this) {
            AccountSyncTransportResult.Disabled -> AccountSyncOutcome.Disabled
            AccountSyncTransportResult.Unauthorized -> AccountSyncOutcome.Failed(AccountSyncFailure.UNAUTHORIZED)
            AccountSyncTransportResult.Conflict -> AccountSyncOutcome.Failed(AccountSyncFailure.CONFLICT_EXHAUSTED)
            AccountSyncTransportResult.NetworkFailure -> AccountSyncOutcome.Failed(AccountSyncFailure.NETWORK)
            AccountSyncTransportResult.ProtocolFailure -> AccountSyncOutcome.Failed(AccountSyncFailure.PROTOCOL)
            is AccountSyncTransportResult.HttpFailure -> AccountSyncOutcome.Failed(AccountSyncFailure.HTTP)
            is AccountSyncTransportResult.Success -> error("Success is not a failure")
        }
    }

    companion object {
        const val DEFAULT_MAX_CONFLICT_RETRIES = 2
        const val MAX_ALLOWED_CONFLICT_RETRIES = 3
    }
}
