/*
 * Merges two decrypted vault plaintexts, or a legacy v3 vault into the local plaintext. Each side
 * is converted to the public AccountSyncVault form, the field-level merge is left to
 * AccountSyncContract.merge, and then each merged profile's full JSON object is put back from one
 * chosen source plaintext. That step looks up every merged profile id in the source and throws
 * SyncE2eeV4Exception if one is missing, so the merged profile set must be covered by the source.
 * The rebuilt JSON is run through CanonicalVaultJson again, so the result comes back in canonical
 * form.
 */
package com.lormerio.mobile.core.sync.e2ee

import com.lormerio.mobile.core.sync.AccountSyncContract
import com.lormerio.mobile.core.sync.AccountSyncJson
import com.lormerio.mobile.core.sync.AccountSyncVault

import org.json.JSONArray
import org.json.JSONObject

internal object EncryptedVaultMerger {
    fun merge(
        remote: CanonicalVaultPlaintext,
        local: CanonicalVaultPlaintext,
        nowMillis: Long = System.currentTimeMillis(),
    ): CanonicalVaultPlaintext {
        val remotePublic = CanonicalVaultJson.toPublicVault(remote, nowMillis)
        val localPublic = CanonicalVaultJson.toPublicVault(local, nowMillis)
        val merged = AccountSyncContract.merge(remotePublic, localPublic, nowMillis)
        // The full profile objects come from the side with the strictly newer clientUpdatedAt, and
        // a tie goes to remote: with 500 on both sides, remote is used.
        val secretWinner = if (localPublic.clientUpdatedAt > remotePublic.clientUpdatedAt) local else remote
        return withSecretProfiles(publicVault = merged, secretSource = secretWinner, nowMillis = nowMillis)
    }

    fun mergeLegacyIntoLocal(
        legacy: AccountSyncVault,
        local: CanonicalVaultPlaintext,
        nowMillis: Long = System.currentTimeMillis(),
    ): CanonicalVaultPlaintext {
        AccountSyncContract.requireValid(legacy, nowMillis)
        val localPublic = CanonicalVaultJson.toPublicVault(local, nowMillis)
        val knownProfileIds = localPublic.profiles.mapTo(mutableSetOf()) { it.id }
        // The legacy active id is kept only if it names a local profile; otherwise local's active
        // id is used.
        val activeId = legacy.activeId?.takeIf(knownProfileIds::contains) ?: localPublic.activeId
        // Legacy profiles are replaced by the local ones, and favorites and progress for unknown
        // lists are dropped, so the merge cannot produce a profile that local has no full JSON
        // for.
        val compatibleLegacy = legacy.copy(
            activeId = activeId,
            profiles = localPublic.profiles,
            favorites = legacy.favorites.filter { it.listId in knownProfileIds },
            watchProgress = legacy.watchProgress.filter { it.listId in knownProfileIds },
        )
        val merged = AccountSyncContract.merge(
            compatibleLegacy,
            localPublic,
            nowMillis,
        )
        return withSecretProfiles(publicVault = merged, secretSource = local, nowMillis = nowMillis)
    }

    private fun withSecretProfiles(
        publicVault: AccountSyncVault,
        secretSource: CanonicalVaultPlaintext,
        nowMillis: Long,
    ): CanonicalVaultPlaintext {
        val secretsByProfileId = CanonicalVaultJson.objectCopy(secretSource).getJSONArray("profiles").let { array ->
            buildMap {
                for (index in 0 until array.length()) {
                    val profile = array.getJSONObject(index)
                    put(profile.getString("id"), JSONObject(profile.toString()))
                }
            }
        }
        val output = JSONArray()
        for (profile in publicVault.profiles) {
            // A merged profile id with no matching source object aborts the merge rather than
            // emitting a partial profile.
            output.put(secretsByProfileId[profile.id] ?: throw SyncE2eeV4Exception())
        }
        val root = JSONObject(AccountSyncJson.encodeVault(publicVault)).put("profiles", output)
        return CanonicalVaultJson.parseAndCanonicalize(root.toString(), nowMillis)
    }
}
