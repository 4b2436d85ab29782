/*
 * Encrypts and decrypts vault plaintexts with AES-GCM, using a 32-byte key that HKDF-SHA256
 * derives from the account sync key, a 16-byte salt and an info string joining the domain, the uid
 * and the vault id. The same fields plus a version number are bound in as additional authenticated
 * data, so an envelope moved to another uid or vault fails its tag check. encrypt draws a random
 * salt and nonce and hands off to encryptDeterministic; decrypt reverses it and canonicalizes the
 * parsed JSON. Derived keys and plaintext buffers are zeroed in finally blocks.
 */
package com.lormerio.mobile.core.sync.e2ee

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object SyncE2eeV4Cipher {
    private const val DOMAIN = "lormerio-sync-v4"
    private val random = SecureRandom()

    fun encrypt(
        firebaseUid: String,
        accountSyncKey: AccountSyncKey,
        plaintext: CanonicalVaultPlaintext,
        stableVaultId: ByteArray,
    ): SyncE2eeV4Envelope {
        // A fresh salt gives each envelope its own content key, so a nonce repeats under one key
        // only if both random values repeat.
        val salt = ByteArray(16).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        return encryptDeterministic(
            firebaseUid = firebaseUid,
            accountSyncKey = accountSyncKey,
            plaintext = plaintext,
            vaultId = stableVaultId,
            salt = salt,
            nonce = nonce,
        )
    }

    fun encryptDeterministic(
        firebaseUid: String,
        accountSyncKey: AccountSyncKey,
        plaintext: CanonicalVaultPlaintext,
        vaultId: ByteArray,
        salt: ByteArray,
        nonce: ByteArray,
    ): SyncE2eeV4Envelope {
        requireValidUid(firebaseUid)
        // Salt and nonce sizes match decrypt's decodeExact checks; 12 bytes is the nonce size
        // paired here with a 128-bit tag.
        require(vaultId.size == 16 && salt.size == 16 && nonce.size == 12)
        val encodedVaultId = Base64Url.encode(vaultId)
        val contentKey = deriveKey(
            key = accountSyncKey,
            salt = salt,
            info = info(firebaseUid, encodedVaultId),
        )
        val json = plaintext.copyUtf8()
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(contentKey, "AES"),
                GCMParameterSpec(128, nonce),
            )
            // Encryption writes AAD version 1, while decrypt reads the version from
            // envelope.aadVersion, which must be 1 for envelopes made here to authenticate.
            cipher.updateAAD(aad(firebaseUid, encodedVaultId, 1))
            val ciphertext = cipher.doFinal(json)
            return SyncE2eeV4Envelope(
                vaultId = encodedVaultId,
                salt = Base64Url.encode(salt),
                nonce = Base64Url.encode(nonce),
                ciphertext = Base64Url.encode(ciphertext),
            )
        } finally {
            // Cleared even if encryption throws.
            contentKey.fill(0)
            json.fill(0)
        }
    }

    fun decrypt(
        firebaseUid: String,
        accountSyncKey: AccountSyncKey,
        envelope: SyncE2eeV4Envelope,
        nowMillis: Long = System.currentTimeMillis(),
    ): CanonicalVaultPlaintext {
        requireValidUid(firebaseUid)
        // A malformed or wrong-length salt or nonce fails as SyncE2eeV4Exception before any key
        // work, unlike the authentication error below.
        val salt = Base64Url.decodeExact(envelope.salt, 16) ?: invalid()
        val nonce = Base64Url.decodeExact(envelope.nonce, 12) ?: invalid()
        val ciphertext = Base64Url.decode(envelope.ciphertext) ?: invalid()
        val contentKey = deriveKey(accountSyncKey, salt, info(firebaseUid, envelope.vaultId))
        var decrypted: ByteArray? = null
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(contentKey, "AES"),
                GCMParameterSpec(128, nonce),
            )
            cipher.updateAAD(aad(firebaseUid, envelope.vaultId, envelope.aadVersion))
            decrypted = cipher.doFinal(ciphertext)
        } catch (_: Exception) {
            throw SyncE2eeV4AuthenticationException()
        } finally {
            contentKey.fill(0)
            ciphertext.fill(0)
        }
        // Non-null here, because the catch rethrows whenever doFinal did not return.
        val authenticatedJson = decrypted!!
        try {
            return CanonicalVaultJson.parseAndCanonicalize(
                String(authenticatedJson, Charsets.UTF_8),
                nowMillis,
            )
        } finally {
            authenticatedJson.fill(0)
        }
    }

    // HKDF-SHA256 (extract, then a single expand block) truncated to a 256-bit key.
    private fun deriveKey(key: AccountSyncKey, salt: ByteArray, info: ByteArray): ByteArray {
        val material = key.useBytes { it }
        try {
            val pseudoRandomKey = Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(salt, "HmacSHA256"))
                doFinal(material)
            }
            try {
                return Mac.getInstance("HmacSHA256").run {
                    init(SecretKeySpec(pseudoRandomKey, "HmacSHA256"))
                    update(info)
                    doFinal(byteArrayOf(1)).copyOf(32)
                }
            } finally {
                pseudoRandomKey.fill(0)
            }
        } finally {
            material.fill(0)
            // info is cleared as well, so callers must pass a freshly built array, as info() gives
            // them.
            info.fill(0)
        }
    }

    private fun info(uid: String, vaultId: String): ByteArray {
        // NUL separators keep the fields apart: uid "ab" with vault id "c" encodes differently
        // from uid "a" with vault id "bc".
        return listOf(DOMAIN, uid, vaultId).joinToString("\u0000").toByteArray(Charsets.UTF_8)
    }

    private fun aad(uid: String, vaultId: String, version: Int): ByteArray {
        return listOf(DOMAIN, uid, vaultId, version.toString())
            .joinToString("\u0000")
            .toByteArray(Charsets.UTF_8)
    }

    private fun requireValidUid(uid: String) {
        // Rejecting control characters keeps the NUL field separator out of the uid, and a failure
        // throws IllegalArgumentException.
        require(uid.isNotBlank() && uid.length <= 128 && uid.none(Char::isISOControl))
    }

    private fun invalid(): Nothing = throw SyncE2eeV4Exception()
}
