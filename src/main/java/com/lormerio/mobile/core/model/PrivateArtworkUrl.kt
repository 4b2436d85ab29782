/*
 * Turns an untrusted artwork string into a wrapped absolute URL, or null when it is rejected.
 * Relative values resolve against the caller's base URL, and the result is revealed only to the
 * artwork loader.
 */
package com.lormerio.mobile.core.model

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Artwork URL wrapper whose value never appears in its string form. */
class PrivateArtworkUrl private constructor(
    private val value: String,
) {
    internal fun revealForArtworkLoader(): String = value

    override fun equals(other: Any?): Boolean = other is PrivateArtworkUrl && value == other.value
    override fun hashCode(): Int = value.hashCode()
    override fun toString(): String = "<protected-artwork-url>"

    companion object {
        private const val MAX_ARTWORK_URL_BYTES = 4_096

        fun fromUntrusted(
            raw: String?,
            baseUrl: HttpUrl,
            allowInsecureHttp: Boolean,
        ): PrivateArtworkUrl? {
            // Null, empty or whitespace-only input returns null; surrounding whitespace is dropped
            // before any other check.
            val candidate = raw?.trim()?.takeIf(String::isNotEmpty) ?: return null
            if (candidate.toByteArray().size > MAX_ARTWORK_URL_BYTES) return null
            if (candidate.any(Char::isISOControl)) return null
            // Absolute strings parse directly; otherwise the candidate is resolved relative to
            // baseUrl, which can also yield null.
            val parsed = candidate.toHttpUrlOrNull() ?: baseUrl.resolve(candidate)
            // && binds tighter than ||, so https always passes and http passes only when the
            // profile allows insecure HTTP.
            val protocolAllowed = parsed?.scheme == "https" || parsed?.scheme == "http" && allowInsecureHttp
            if (parsed == null || !protocolAllowed || parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) return null
            return PrivateArtworkUrl(parsed.toString())
        }
    }
}
