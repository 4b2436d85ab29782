/*
 * loadOrCreate returns the stored identity, or creates and persists a new one when none is
 * readable. adoptRemote overwrites it with a caller-supplied identity, and reset removes it so the
 * next loadOrCreate makes a fresh one. The methods are synchronized on the instance, so two
 * concurrent first loads on it cannot write different identities.
 */
package com.lormerio.mobile.core.security

import android.content.Context
import android.util.Base64
import com.lormerio.mobile.core.sync.e2ee.VaultIdStore
import java.security.SecureRandom

/**
 * Stores the random 16-byte vault identity in app-private preferences.
 */
class AndroidVaultIdStore(context: Context) : VaultIdStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE,
    )
    private val random = SecureRandom()

    @Synchronized
    override fun loadOrCreate(): ByteArray {
        // A missing, undecodable or wrong-length value falls through to creation, which overwrites
        // it.
        preferences.getString(KEY, null)
            ?.let { encoded -> runCatching { Base64.decode(encoded, FLAGS) }.getOrNull() }
            ?.takeIf { it.size == SIZE_BYTES }
            ?.let { return it.copyOf() }
        val created = ByteArray(SIZE_BYTES).also(random::nextBytes)
        // Returning only after a successful commit means callers never receive an identity that
        // was not stored.
        check(preferences.edit().putString(KEY, Base64.encodeToString(created, FLAGS)).commit()) {
            "Vault identity write failed"
        }
        return created
    }

    @Synchronized
    override fun adoptRemote(vaultId: ByteArray) {
        require(vaultId.size == SIZE_BYTES)
        check(preferences.edit().putString(KEY, Base64.encodeToString(vaultId, FLAGS)).commit()) {
            "Vault identity write failed"
        }
    }

    @Synchronized
    override fun reset() {
        preferences.edit().remove(KEY).commit()
    }

    override fun toString(): String = "<protected-vault-id-store>"

    private companion object {
        const val PREFERENCES = "lormerio.secure"
        const val KEY = "account_sync_vault_id_v1"
        const val SIZE_BYTES = 16
        /**
         * With these flags 16 bytes encode to 22 URL-safe characters, with no padding and no line
         * breaks.
         */
        const val FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    }
}
