/*
 * Holds one encrypted sync record with fixed version, algorithm, key-derivation and AAD labels,
 * and checks every field in init, so any instance that exists has passed these checks; toString
 * hides the contents.
 */
package com.lormerio.mobile.core.sync.e2ee

data class SyncE2eeV4Envelope(
    val version: Int = VERSION,
    val algorithm: String = ALGORITHM,
    val kdf: String = KDF,
    val vaultId: String,
    val salt: String,
    val nonce: String,
    val ciphertext: String,
    val aadVersion: Int = AAD_VERSION,
) {
    init {
        require(version == VERSION)
        require(algorithm == ALGORITHM)
        require(kdf == KDF)
        require(aadVersion == AAD_VERSION)
        // vaultId and salt must pass Base64Url.decodeExact at 16 bytes and the nonce at 12; a
        // failed check makes require throw IllegalArgumentException.
        require(Base64Url.decodeExact(vaultId, 16) != null)
        require(Base64Url.decodeExact(salt, 16) != null)
        require(Base64Url.decodeExact(nonce, 12) != null)
        val encrypted = Base64Url.decode(ciphertext)
        // At least one byte beyond the 16-byte authentication tag.
        require(encrypted != null && encrypted.size in 17..MAX_CIPHERTEXT_BYTES)
    }

    override fun toString(): String = "<protected-sync-e2ee-v4-envelope>"

    companion object {
        const val VERSION = 4
        const val ALGORITHM = "A256GCM"
        const val KDF = "HKDF-SHA256"
        const val AAD_VERSION = 1
        const val MAX_CIPHERTEXT_BYTES = 96 * 1024
    }
}
