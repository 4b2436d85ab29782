/*
 * Holds a 32-byte sync key that callers reach only as copies through useBytes, or as a Base64url
 * recovery code gated on local confirmation; close zeroes the held bytes.
 */
package com.lormerio.mobile.core.sync.e2ee

class AccountSyncKey private constructor(private val bytes: ByteArray) : AutoCloseable {
    init { require(bytes.size == SIZE_BYTES) }

    /**
     * The block gets a fresh copy, so changes it makes leave the key intact.
     */
    internal fun <T> useBytes(block: (ByteArray) -> T): T = block(bytes.copyOf())

    fun recoveryCode(confirmedLocally: Boolean): String {
        require(confirmedLocally) { "Local confirmation is required" }
        return Base64Url.encode(bytes)
    }

    override fun close() { bytes.fill(0) }
    override fun toString(): String = "<protected-account-sync-key>"

    companion object {
        const val SIZE_BYTES = 32
        fun fromBytes(value: ByteArray): AccountSyncKey {
            require(value.size == SIZE_BYTES)
            // Copies the input, so later wiping of the caller's array cannot change this key.
            return AccountSyncKey(value.copyOf())
        }
        /**
         * Returns null unless the code decodes to exactly 32 bytes.
         */
        fun fromRecoveryCode(value: String): AccountSyncKey? =
            Base64Url.decodeExact(value, SIZE_BYTES)?.let(::AccountSyncKey)
    }
}
