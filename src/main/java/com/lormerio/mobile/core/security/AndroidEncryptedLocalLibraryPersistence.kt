/*
 * Keeps one encrypted library snapshot in app-private preferences, sealed with an AES-256-GCM key
 * held in the Android keystore. save encodes the snapshot to JSON, encrypts it under a fresh IV
 * chosen by the cipher, and stores a Base64 envelope of version byte, IV and ciphertext. load
 * reverses each step and returns null when the entry is missing or any step fails. clear removes
 * the entry and then the key. All three go through secretKey, which creates the key the first time
 * it is needed.
 */
package com.lormerio.mobile.core.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.lormerio.mobile.core.library.LocalLibraryJson
import com.lormerio.mobile.core.library.LocalLibraryPersistence
import com.lormerio.mobile.core.library.LocalLibrarySnapshot
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class AndroidEncryptedLocalLibraryPersistence(
    context: Context,
) : LocalLibraryPersistence {

    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @Synchronized
    override fun load(): LocalLibrarySnapshot? {
        val stored = preferences.getString(ENVELOPE, null) ?: return null
        return runCatching {
            val envelope = Base64.decode(stored, Base64.NO_WRAP)
            // Requires at least one ciphertext byte after the 13-byte header and the known version
            // byte; anything else throws, and runCatching turns that into a null result.
            require(envelope.size > HEADER_BYTES && envelope[0] == ENVELOPE_VERSION)
            val iv = envelope.copyOfRange(VERSION_BYTES, HEADER_BYTES)
            val ciphertext = envelope.copyOfRange(HEADER_BYTES, envelope.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(TAG_BITS, iv))
            cipher.updateAAD(ADDITIONAL_AUTHENTICATED_DATA)
            // A wrong key, IV or AAD, or any altered byte, fails the 128-bit tag check here, and
            // load again returns null.
            val plaintext = cipher.doFinal(ciphertext)
            try {
                LocalLibraryJson.decode(String(plaintext, StandardCharsets.UTF_8))
                    ?: throw IllegalArgumentException("Invalid local library payload")
            } finally {
                // Clears the decrypted bytes whether decoding succeeded or threw.
                plaintext.fill(0)
            }
        }.getOrNull()
    }

    @Synchronized
    override fun save(snapshot: LocalLibrarySnapshot) {
        val plaintext = LocalLibraryJson.encode(snapshot).toByteArray(StandardCharsets.UTF_8)
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed because the key requires randomized encryption, so the cipher picks
            // a new IV on each init and save reads it back below.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey())
            cipher.updateAAD(ADDITIONAL_AUTHENTICATED_DATA)
            val ciphertext = cipher.doFinal(plaintext)
            val iv = cipher.iv
            // The envelope has a fixed 12-byte IV slot, so any other length would break the
            // offsets load uses.
            check(iv.size == IV_BYTES) { "Secure local library encryption failed" }
            // Envelope layout: version byte, IV, then ciphertext with the GCM tag.
            val envelope = ByteArray(VERSION_BYTES + iv.size + ciphertext.size)
            envelope[0] = ENVELOPE_VERSION
            iv.copyInto(envelope, VERSION_BYTES)
            // For example, 100 plaintext bytes give 116 ciphertext bytes with the 16-byte tag
            // appended, so the envelope is 1 + 12 + 116 = 129 bytes, or 172 Base64 characters.
            ciphertext.copyInto(envelope, HEADER_BYTES)
            // commit writes synchronously and returns its result, so a failed write surfaces as an
            // exception instead of passing silently.
            val committed = preferences.edit()
                .putString(ENVELOPE, Base64.encodeToString(envelope, Base64.NO_WRAP))
                .commit()
            check(committed) { "Secure local library write failed" }
        } finally {
            plaintext.fill(0)
        }
    }

    @Synchronized
    override fun clear() {
        // The entry is removed first, and if that fails check throws before the key is touched, so
        // a stored envelope never outlives the key needed to read it.
        val committed = preferences.edit().remove(ENVELOPE).commit()
        check(committed) { "Secure local library deletion failed" }
        // Errors while deleting the key are ignored, and a key left behind is reused by the next
        // save.
        runCatching {
            KeyStore.getInstance(ANDROID_KEYSTORE).apply {
                load(null)
                if (containsAlias(KEY_ALIAS)) deleteEntry(KEY_ALIAS)
            }
        }
    }

    /**
     * Returns the key under KEY_ALIAS, or generates one whose GCM, no-padding, encrypt-and-decrypt
     * settings match TRANSFORMATION.
     */
    private fun secretKey(): SecretKey {
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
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

    private companion object {
        const val PREFERENCES = "lormerio.secure"
        const val ENVELOPE = "local_library_envelope_v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "lormerio.local_library.aes.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * load checks this byte and treats an envelope with any other version as unreadable.
         */
        const val ENVELOPE_VERSION: Byte = 1
        const val VERSION_BYTES = 1
        const val IV_BYTES = 12
        const val HEADER_BYTES = VERSION_BYTES + IV_BYTES
        const val TAG_BITS = 128

        /**
         * Both save and load bind these bytes into the GCM tag, so changing them makes every
         * existing envelope unreadable.
         */
        val ADDITIONAL_AUTHENTICATED_DATA =
            "com.lormerio.mobile/local-library/v1".toByteArray(StandardCharsets.UTF_8)
    }
}
