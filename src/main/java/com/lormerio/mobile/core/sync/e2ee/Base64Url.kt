/*
 * Strict unpadded Base64url codec, used here for recovery codes and fixed-length byte fields.
 */
package com.lormerio.mobile.core.sync.e2ee

import java.util.Base64

internal object Base64Url {
    private val valid = Regex("^[A-Za-z0-9_-]+$")

    fun encode(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun decode(value: String): ByteArray? {
        // Padding, '+', '/', whitespace or empty input give null before decoding, and decoder
        // errors also become null.
        if (value.isEmpty() || value.contains('=') || !valid.matches(value)) return null
        return runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull()
    }

    fun decodeExact(value: String, expectedBytes: Int): ByteArray? =
        decode(value)?.takeIf { it.size == expectedBytes }
}
