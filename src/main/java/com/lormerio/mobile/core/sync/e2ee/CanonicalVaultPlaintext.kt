/*
 * Owns canonical vault text as UTF-8 bytes, hands out only copies, and wipes its buffer on close.
 */
package com.lormerio.mobile.core.sync.e2ee

class CanonicalVaultPlaintext internal constructor(private val utf8: ByteArray) : AutoCloseable {
    internal fun copyUtf8(): ByteArray = utf8.copyOf()
    /** Test-only reveal under explicit name; do not use in runtime code. */
    internal fun revealForTest(): String = String(utf8, Charsets.UTF_8)
    /**
     * Compares two copies and zeroes both in finally, so no extra copy of either buffer is left
     * after the check.
     */
    fun contentEquals(other: CanonicalVaultPlaintext): Boolean {
        val left = copyUtf8()
        val right = other.copyUtf8()
        try {
            return left.contentEquals(right)
        } finally {
            left.fill(0); right.fill(0)
        }
    }

    override fun close() { utf8.fill(0) }
    override fun toString(): String = "<protected-canonical-vault>"
}
