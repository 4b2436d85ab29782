/*
 * Runs one end-to-end encrypted vault sync and reports the result as a SyncE2eeV4Outcome.
 * synchronize loads the account key and closes it when done, then hands off to
 * synchronizeWithSecrets. That method reads the remote copy. It merges the remote vault (or the
 * legacy v3 data, or nothing) with the local vault into a candidate, then encrypts and writes the
 * candidate under an expected revision. After a successful write it reads the copy back and checks
 * it. The candidate and the vault-id bytes are wiped when the method exits.
 */
package com.lormerio.mobile.core.sync.e2ee

import com.lormerio.mobile.core.sync.AccountSyncTransportResult
import kotlin.coroutines.cancellation.CancellationException

/**
 * nowMillis is called again for each decrypt, merge and canonicalize step, so these steps can each
 * see a different time.
 */
class SyncE2eeV4Coordinator(
    private val gateway: SyncE2eeV4Gateway,
    private val legacyReader: LegacyV3VaultReader,
    private val keyRepository: AccountSyncKeyRepository,
    private val vaultIdStore: VaultIdStore,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    suspend fun synchronize(
        firebaseUid: String,
        local: CanonicalVaultPlaintext,
    ): SyncE2eeV4Outcome {
        // This check comes before the key repository is touched, so no key is loaded or created
        // while the gateway is unconfigured.
        if (!gateway.isConfigured) return SyncE2eeV4Outcome.Disabled
        // Anything thrown by loadOrCreate becomes AUTHENTICATION before any network read takes
        // place.
        val key = runCatching { keyRepository.loadOrCreate() }.getOrElse {
            return SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.AUTHENTICATION)
        }
        // The key is closed on every path. Authentication exceptions map to AUTHENTICATION,
        // cancellation propagates, and every other exception maps to PROTOCOL.
        return key.use {
            try {
                synchronizeWithSecrets(firebaseUid, local, it)
            } catch (_: SyncE2eeV4AuthenticationException) {
                SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.AUTHENTICATION)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.PROTOCOL)
            }
        }
    }

    private suspend fun synchronizeWithSecrets(
        firebaseUid: String,
        local: CanonicalVaultPlaintext,
        key: AccountSyncKey,
    ): SyncE2eeV4Outcome {
        val read = gateway.read()
        if (read !is AccountSyncTransportResult.Success) return read.failureOutcome()
        val current = read.value
        var vaultId: ByteArray
        var candidate: CanonicalVaultPlaintext
        var expectedRevision: ExpectedSyncRevision
        var migratedLegacy = false

        // When a remote envelope exists, its vault id replaces the local one. The decrypted remote
        // is merged with local, and the write must match the remote updatedAt exactly.
        if (current.envelope != null) {
            // A null decode returns before the try block, so no wipe is needed yet.
            vaultId = Base64Url.decodeExact(current.envelope.vaultId, 16)
                ?: return SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.PROTOCOL)
            vaultIdStore.adoptRemote(vaultId)
            // The decrypted remote is closed right after the merge, so the merged result is the
            // only plaintext this branch keeps.
            candidate = SyncE2eeV4Cipher.decrypt(firebaseUid, key, current.envelope, nowMillis()).use { remote ->
                EncryptedVaultMerger.merge(remote, local, nowMillis())
            }
            // If updatedAt is null, checkNotNull throws IllegalStateException, which synchronize
            // maps to PROTOCOL.
            expectedRevision = ExpectedSyncRevision.Exact(checkNotNull(current.updatedAt))
        } else {
            vaultId = vaultIdStore.loadOrCreate()
            // The id is zeroed here by hand because the finally block below has not been entered
            // yet.
            if (vaultId.size != 16) {
                vaultId.fill(0)
                return SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.AUTHENTICATION)
            }
            // Legacy data is read only when the reader is configured. A failed legacy read aborts
            // the whole sync instead of skipping migration.
            val legacy = if (!legacyReader.isConfigured) {
                null
            } else {
                val legacyRead = legacyReader.readOnce()
                if (legacyRead !is AccountSyncTransportResult.Success) {
                    vaultId.fill(0)
                    return legacyRead.failureOutcome()
                }
                legacyRead.value
            }
            migratedLegacy = legacy != null
            candidate = if (legacy == null) {
                // Local is copied so that the finally block can close the candidate without
                // closing the caller's vault.
                cloneCanonical(local)
            } else {
                EncryptedVaultMerger.mergeLegacyIntoLocal(legacy, local, nowMillis())
            }
            // Missing makes the write expect that no remote document exists yet.
            expectedRevision = ExpectedSyncRevision.Missing
        }

        try {
            var conflicts = 0
            while (true) {
                // The candidate is re-encrypted on each pass because a conflict may have changed
                // the candidate, the vault id and the expected revision.
                val outgoing = SyncE2eeV4Cipher.encrypt(firebaseUid, key, candidate, vaultId)
                when (val write = gateway.write(outgoing, expectedRevision)) {
                    is AccountSyncTransportResult.Success -> {
                        // The stored copy is read back and decrypted to confirm that the write can
                        // be read back as the same vault.
                        val verified = gateway.read()
                        if (verified !is AccountSyncTransportResult.Success) {
                            return verified.failureOutcome()
                        }
                        val verificationEnvelope = verified.value.envelope
                            ?: return SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.PROTOCOL)
                        val plaintext = SyncE2eeV4Cipher.decrypt(
                            firebaseUid = firebaseUid,
                            accountSyncKey = key,
                            envelope = verificationEnvelope,
                            nowMillis = nowMillis(),
                        )
                        if (!plaintext.contentEquals(candidate)) {
                            plaintext.close()
                            return SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.PROTOCOL)
                        }
                        // The returned plaintext is a different object from the candidate, which
                        // finally closes, so the caller owns it.
                        return SyncE2eeV4Outcome.Success(plaintext, migratedLegacy, conflicts)
                    }
                    AccountSyncTransportResult.Conflict -> {
                        // Only a single re-read and merge is attempted after a write conflict.
                        if (conflicts >= 1) {
                            return SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.CONFLICT_EXHAUSTED)
                        }
                        conflicts += 1
                        val conflictRead = gateway.read()
                        if (conflictRead !is AccountSyncTransportResult.Success) return conflictRead.failureOutcome()
                        val remoteEnvelope = conflictRead.value.envelope
                            ?: return SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.CONFLICT_EXHAUSTED)
                        val remoteVaultId = Base64Url.decodeExact(remoteEnvelope.vaultId, 16)
                            ?: return SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.PROTOCOL)
                        vaultIdStore.adoptRemote(remoteVaultId)
                        // The old id array is zeroed before the reference changes, because finally
                        // only wipes the array vaultId points to at exit.
                        vaultId.fill(0)
                        vaultId = remoteVaultId
                        val remote = SyncE2eeV4Cipher.decrypt(firebaseUid, key, remoteEnvelope, nowMillis()).use {
                            // The remote is merged with the current candidate rather than with
                            // local, so legacy or earlier merged entries carry forward.
                            EncryptedVaultMerger.merge(it, candidate, nowMillis())
                        }
                        // The superseded candidate is closed here because finally only closes the
                        // last one.
                        candidate.close()
                        candidate = remote
                        expectedRevision = ExpectedSyncRevision.Exact(checkNotNull(conflictRead.value.updatedAt))
                    }
                    else -> return write.failureOutcome()
                }
            }
        } finally {
            candidate.close()
            vaultId.fill(0)
        }
    }

    private fun cloneCanonical(value: CanonicalVaultPlaintext): CanonicalVaultPlaintext {
        // The content is turned back into a string and canonicalized again to get an independent
        // instance, and the temporary UTF-8 buffer is zeroed even if parsing throws.
        val bytes = value.copyUtf8()
        return try {
            CanonicalVaultJson.parseAndCanonicalize(bytes.decodeToString(), nowMillis())
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Callers use this only on results known not to be Success. A Conflict coming from a read maps
     * to CONFLICT_EXHAUSTED.
     */
    private fun AccountSyncTransportResult<*>.failureOutcome(): SyncE2eeV4Outcome =
        when (this) {
            AccountSyncTransportResult.Disabled -> SyncE2eeV4Outcome.Disabled
            AccountSyncTransportResult.Unauthorized -> SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.UNAUTHORIZED)
            AccountSyncTransportResult.NetworkFailure -> SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.NETWORK)
            AccountSyncTransportResult.ProtocolFailure -> SyncE2eeV4Outcome.Failed(
                SyncE2eeV4Failure.PROTOCOL,
            )
            AccountSyncTransportResult.Conflict -> SyncE2eeV4Outcome.Failed(
                SyncE2eeV4Failure.CONFLICT_EXHAUSTED,
            )
            is AccountSyncTransportResult.HttpFailure -> SyncE2eeV4Outcome.Failed(SyncE2eeV4Failure.HTTP)
            is AccountSyncTransportResult.Success -> error("Success is not a failure")
        }
}
