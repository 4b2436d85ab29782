/*
 * Keeps viewer profile state encrypted in app-private preferences using the library store's
 * envelope scheme: JSON, then AES-256-GCM under a keystore key, then version byte, IV and
 * ciphertext in Base64. It shares the preferences file name with the library store but has its own
 * entry, key alias and AAD, so clearing one store leaves the other's data and key in place. load
 * returns null for a missing or unreadable entry, while save and clear throw when a preferences
 * commit fails.
 */
package com.lormerio.mobile.core.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.lormerio.mobile.core.viewer.ViewerProfileJson
import com.lormerio.mobile.core.viewer.ViewerProfilePersistence
import com.lormerio.mobile.core.viewer.ViewerProfileState
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class AndroidEncryptedViewerProfilePersistence(context: Context) : ViewerProfilePersistence {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @Synchronized
    override fun load(): ViewerProfileState? {
        val stored = preferences.getString(ENVELOPE, null) ?: return null
        return runCatching {
            val envelope = Base64.decode(stored, Base64.NO_WRAP)
            // Too short or wrong-version data throws here, and the runCatching below turns that
            // into null.
            require(envelope.size > HEADER_BYTES && envelope[0] == ENVELOPE_VERSION)
            val iv = envelope.copyOfRange(VERSION_BYTES, HEADER_BYTES)
            val ciphertext = envelope.copyOfRange(HEADER_BYTES, envelope.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(TAG_BITS, iv))
            cipher.updateAAD(AAD)
            // Fails the tag check if the key, IV, AAD or any stored byte differs from what save
            // used, and that failure also ends as null.
            val plaintext = cipher.doFinal(ciphertext)
            try {
                ViewerProfileJson.decode(String(plaintext, StandardCharsets.UTF_8))
                    ?: throw IllegalArgumentException("Invalid viewer profile payload")
            } finally {
                // The decrypted bytes are zeroed even when the JSON decode fails.
                plaintext.fill(0)
            }
        }.getOrNull()
    }

    @Synchronized
    override fun save(state: ViewerProfileState) {
        val plaintext = ViewerProfileJson.encode(state).toByteArray(StandardCharsets.UTF_8)
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The cipher generates the IV itself because the key demands randomized encryption,
            // and save reads it back from cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey())
            cipher.updateAAD(AAD)
            val ciphertext = cipher.doFinal(plaintext)
            val iv = cipher.iv
            // The header reserves exactly 12 bytes for the IV, and load slices at those fixed
            // offsets.
            check(iv.size == IV_BYTES)
            // Envelope layout: version byte, IV, then ciphertext with the GCM tag.
            val envelope = ByteArray(VERSION_BYTES + iv.size + ciphertext.size)
            envelope[0] = ENVELOPE_VERSION
            iv.copyInto(envelope, VERSION_BYTES)
            // A 40-byte plaintext becomes 56 ciphertext bytes, giving a 1 + 12 + 56 = 69-byte
            // envelope and 92 Base64 characters.
            ciphertext.copyInto(envelope, HEADER_BYTES)
            val committed = preferences.edit()
                .putString(ENVELOPE, Base64.encodeToString(envelope, Base64.NO_WRAP))
                .commit()
            check(committed) { "Secure viewer profile write failed" }
        } finally {
            plaintext.fill(0)
        }
    }

    @Synchronized
    override fun clear() {
        // The envelope is removed before the key, so a failed removal throws while the key still
        // exists and the data stays readable.
        val committed = preferences.edit().remove(ENVELOPE).commit()
        check(committed)
        // Failures while deleting the key are swallowed, and a surviving key is reused by later
        // saves.
        runCatching {
            KeyStore.getInstance(ANDROID_KEYSTORE).apply {
                load(null)
                if (containsAlias(KEY_ALIAS)) deleteEntry(KEY_ALIAS)
            }
        }
    }

    /**
     * Looks up the alias key and generates it on first use, restricted to GCM without padding to
     * match TRANSFORMATION.
     */
    private fun secretKey(): SecretKey {
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val PREFERENCES = "lormerio.secure"
        const val ENVELOPE = "viewer_profiles_envelope_v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "nexiptv.viewer_profiles.aes.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val ENVELOPE_VERSION: Byte = 1
        const val IV_BYTES = 12
        const val VERSION_BYTES = 1
        const val HEADER_BYTES = VERSION_BYTES + IV_BYTES
        const val TAG_BITS = 128
        /**
         * Authenticated with every envelope but not stored in it, so load must supply identical
         * bytes.
         */
        val AAD = "app.nexiptv.player/viewer-profiles/v1".toByteArray(StandardCharsets.UTF_8)
    }
}
