/*
 * Keeps the account sync key in private shared preferences as a Base64 envelope holding a version
 * byte, an IV and AES-GCM ciphertext, encrypted under a 256-bit Android Keystore key. Both save
 * and load get that wrapping key through wrappingKey, which creates it on first use, and both bind
 * each envelope to a fixed AAD. loadOrCreate tries load before generating a random key,
 * importRecoveryCode overwrites the envelope, and reset deletes the envelope and the wrapping key.
 * Public methods are synchronized per instance.
 */
package com.lormerio.mobile.core.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.lormerio.mobile.core.sync.e2ee.AccountSyncKey
import com.lormerio.mobile.core.sync.e2ee.AccountSyncKeyRepository
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Persists the account synchronization key only as an Android Keystore AES-GCM
 * envelope.
 */
class AndroidAccountSyncKeyStore(context: Context) : AccountSyncKeyRepository {
    /**
     * Uses the application context, so the store keeps no shorter-lived context.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val random = SecureRandom()

    @Synchronized
    override fun loadOrCreate(): AccountSyncKey {
        // A new key is made only when no envelope is stored; one that can't be read now is kept.
        load()?.let { return it }
        // check throws IllegalStateException; only reset clears such an envelope.
        check(!preferences.contains(ENVELOPE)) { "Account synchronization key is unreadable" }
        val created = ByteArray(AccountSyncKey.SIZE_BYTES).also(random::nextBytes)
        return try {
            save(AccountSyncKey.fromBytes(created))
            AccountSyncKey.fromBytes(created)
        } finally {
            // Zeroes the raw random bytes whether or not save succeeds.
            created.fill(0)
        }
    }

    @Synchronized
    override fun load(): AccountSyncKey? {
        // A missing envelope gives null, which loadOrCreate takes as leave to create a key.
        val envelope = preferences.getString(ENVELOPE, null) ?: return null
        // Bad Base64, a wrong size or version, or a failed tag check all yield null instead of
        // throwing.
        return runCatching {
            val envelopeBytes = Base64.decode(envelope, Base64.NO_WRAP)
            // version byte + IV + 32-byte key + GCM tag
            require(envelopeBytes.size == 1 + IV_BYTES + AccountSyncKey.SIZE_BYTES + TAG_BYTES)
            require(envelopeBytes[0] == VERSION)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                wrappingKey(),
                GCMParameterSpec(TAG_BYTES * 8, envelopeBytes.copyOfRange(1, 1 + IV_BYTES)),
            )
            // This AAD must equal the one used in save, or doFinal fails authentication.
            cipher.updateAAD(AAD)
            val plain = cipher.doFinal(envelopeBytes.copyOfRange(1 + IV_BYTES, envelopeBytes.size))
            try {
                AccountSyncKey.fromBytes(plain)
            } finally {
                plain.fill(0)
            }
        }.getOrNull()
    }

    @Synchronized
    override fun importRecoveryCode(recoveryCode: String): Boolean {
        // An unparseable code returns false and leaves the stored envelope as it was.
        val key = AccountSyncKey.fromRecoveryCode(recoveryCode) ?: return false
        try {
            save(key)
            return true
        } finally {
            // A failing save propagates its exception instead of returning false, and the key is
            // still closed.
            key.close()
        }
    }

    @Synchronized
    override fun reset() {
        // Removing the envelope first lets a later loadOrCreate make a new key even if Keystore
        // deletion fails.
        preferences.edit().remove(ENVELOPE).commit()
        runCatching {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
        }
    }

    private fun save(key: AccountSyncKey) {
        val plain = key.useBytes { bytes -> bytes }
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, because the Keystore key requires randomized encryption; the
            // provider picks an IV, read back from cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, wrappingKey())
            cipher.updateAAD(AAD)
            val ciphertext = cipher.doFinal(plain)
            val iv = cipher.iv
            require(iv.size == IV_BYTES)
            // The layout is the version byte, then the IV, then the ciphertext with the GCM tag
            // appended.
            val envelope = ByteArray(1 + iv.size + ciphertext.size)
            envelope[0] = VERSION
            iv.copyInto(envelope, 1, 0, iv.size)
            ciphertext.copyInto(envelope, 1 + iv.size)
            // commit writes synchronously, and a false result throws rather than letting the key
            // look saved.
            check(preferences.edit().putString(ENVELOPE, Base64.encodeToString(envelope, Base64.NO_WRAP)).commit()) {
                "Account synchronization key write failed"
            }
        } finally {
            plain.fill(0)
        }
    }

    private fun wrappingKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // The key spec is 256-bit AES for GCM with no padding, for encrypting and decrypting only.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    /**
     * A fixed string, so printing the store reveals none of its state.
     */
    override fun toString() = "<protected-account-sync-key-store>"

    private companion object {
        const val PREFERENCES = "lormerio.secure"
        const val ENVELOPE = "account_sync_key_envelope_v1"
        const val KEY_ALIAS = "lormerio.account_sync_key.wrap.v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val VERSION: Byte = 1
        const val IV_BYTES = 12
        const val TAG_BYTES = 16
        /**
         * The AAD is authenticated but not encrypted; changing it makes every existing envelope
         * unreadable.
         */
        val AAD = "com.lormerio.mobile/account-sync-key/v1".toByteArray(Charsets.UTF_8)
    }
}
