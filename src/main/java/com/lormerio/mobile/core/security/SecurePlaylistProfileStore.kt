/*
 * Keeps a list of playlist profiles as one AES-GCM encrypted, Base64 string in private
 * SharedPreferences, with the AES key held in the Android keystore. replaceAll turns the list into
 * JSON, encrypts it and writes a versioned envelope. readAll reverses these steps and returns an
 * empty list if decoding or decryption fails. secretKey creates the key on first use, and clear
 * removes both the envelope and the key. The three public methods share one instance lock.
 */
package com.lormerio.mobile.core.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.lormerio.mobile.core.model.PlaylistProfile
import com.lormerio.mobile.data.PlaylistProfileStore
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecurePlaylistProfileStore(
    context: Context,
) : PlaylistProfileStore {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @Synchronized
    override fun readAll(): List<PlaylistProfile> {
        val encoded = preferences.getString(ENVELOPE, null) ?: return emptyList()
        return runCatching {
            val envelope =
                Base64.decode(encoded, Base64.NO_WRAP).also {
                    // The minimum is 14 bytes: one version byte, a 12-byte IV and at least one
                    // ciphertext byte. A shorter envelope or another version byte is rejected
                    // through runCatching.
                    require(it.size in (HEADER_BYTES + 1)..MAX_ENVELOPE_BYTES)
                    require(it[0] == ENVELOPE_VERSION)
                }
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(TAG_BITS, envelope.copyOfRange(VERSION_BYTES, VERSION_BYTES + IV_BYTES)),
            )
            // Decryption must use the same AAD as encryption, or doFinal fails the tag check and
            // readAll returns an empty list.
            cipher.updateAAD(AAD)
            val plaintext = cipher.doFinal(envelope.copyOfRange(HEADER_BYTES, envelope.size))
            try {
                PlaylistProfileJson.decode(plaintext.toString(Charsets.UTF_8))
                    ?: throw IllegalArgumentException("Invalid encrypted profile payload")
            } finally {
                // The decrypted bytes are zeroed whether or not JSON decoding succeeds.
                plaintext.fill(0)
            }
        }.getOrElse { emptyList() }
    }

    @Synchronized
    override fun replaceAll(profiles: List<PlaylistProfile>) {
        val plaintext = PlaylistProfileJson.encode(profiles).toByteArray(Charsets.UTF_8)
        // Oversized input throws here, before any key or cipher work starts.
        require(plaintext.size <= MAX_PLAINTEXT_BYTES) { "Encrypted profile payload is too large" }
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed because the key requires randomized encryption, so the cipher makes
            // a fresh IV for each write, read back below.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey())
            cipher.updateAAD(AAD)
            val ciphertext = cipher.doFinal(plaintext)
            val iv = cipher.iv
            check(iv.size == IV_BYTES)
            // Envelope layout: version byte, IV, then the GCM ciphertext with its tag.
            val envelope = ByteArray(HEADER_BYTES + ciphertext.size)
            envelope[0] = ENVELOPE_VERSION
            iv.copyInto(envelope, VERSION_BYTES)
            ciphertext.copyInto(envelope, HEADER_BYTES)
            check(envelope.size <= MAX_ENVELOPE_BYTES)
            // commit writes synchronously and returns false on failure, which check turns into an
            // IllegalStateException.
            check(
                preferences.edit()
                    .putString(ENVELOPE, Base64.encodeToString(envelope, Base64.NO_WRAP))
                    .commit(),
            ) { "Encrypted profile write failed" }
        } finally {
            plaintext.fill(0)
        }
    }

    @Synchronized
    override fun clear() {
        // A failed removal throws, but keystore errors while deleting the key are ignored. Once
        // the key is gone, a leftover envelope can't be decrypted, and the next write creates a
        // new key.
        check(preferences.edit().remove(ENVELOPE).commit()) { "Encrypted profile deletion failed" }
        runCatching {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
        }
    }

    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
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
     * A fixed string means no stored data appears when the store is printed.
     */
    override fun toString(): String = "<encrypted-profile-store>"

    private companion object {
        const val PREFERENCES = "lormerio.secure"
        const val ENVELOPE = "playlist_profiles_envelope_v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "lormerio.playlist_profiles.aes.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val VERSION_BYTES = 1
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        /**
         * The IV fills bytes 1 to 12, and the ciphertext with its 16-byte tag starts at byte 13.
         */
        const val HEADER_BYTES = VERSION_BYTES + IV_BYTES
        const val ENVELOPE_VERSION: Byte = 1
        const val MAX_PLAINTEXT_BYTES = 64 * 1024
        const val MAX_ENVELOPE_BYTES = 65581
        val AAD = "com.lormerio.mobile/playlist-profiles/v1".toByteArray(Charsets.UTF_8)
    }
}
