/*
 * Holds an optional User-Agent and Referer taken from untrusted input and exposes them only as a
 * Media3 header map. Each value is trimmed and dropped if it is empty, over its UTF-8 byte limit,
 * or contains control characters. A referer is kept only when it parses as an http or https URL
 * without user info.
 */
package com.lormerio.mobile.core.model

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Playback headers. The class deliberately hides its raw values. */
class AllowedRequestHeaders private constructor(
    private val userAgent: String?,
    private val referer: String?,
) {
    companion object {
        private const val MAX_USER_AGENT_BYTES = 512
        private const val MAX_REFERER_BYTES = 2_048

        fun fromUntrusted(userAgent: String?, referer: String?): AllowedRequestHeaders? {
            val safeUserAgent = sanitizeHeader(userAgent, MAX_USER_AGENT_BYTES)
            val safeReferer = sanitizeHeader(referer, MAX_REFERER_BYTES)
                ?.toHttpUrlOrNull()
                ?.takeIf {
                    (it.scheme == "https" || it.scheme == "http") &&
                        it.username.isEmpty() &&
                        it.password.isEmpty()
                }
                ?.toString()
            if (safeUserAgent == null && safeReferer == null) return null
            return AllowedRequestHeaders(
                userAgent = safeUserAgent,
                referer = safeReferer,
            )
        }

        private fun sanitizeHeader(value: String?, maximumBytes: Int): String? {
            val candidate = value?.trim() ?: return null
            // The limit counts encoded bytes, not characters, so multibyte text reaches the limit
            // with fewer characters.
            if (candidate.isEmpty() || candidate.toByteArray(Charsets.UTF_8).size > maximumBytes) {
                return null
            }
            for (character in candidate) {
                if (character.isISOControl()) {
                    return null
                }
            }
            return candidate
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is AllowedRequestHeaders &&
            userAgent == other.userAgent &&
            referer == other.referer
    }

    /**
     * Combines the same two fields that equals compares, with null counted as 0, so equal objects
     * hash alike.
     */
    override fun hashCode(): Int {
        return ((userAgent?.hashCode() ?: 0) * 31) + (referer?.hashCode() ?: 0)
    }

    override fun toString(): String = "<protected-request-headers>"

    internal fun asMapForMedia3(): Map<String, String> {
        return buildMap {
            userAgent?.let { put("User-Agent", it) }
            referer?.let { put("Referer", it) }
        }
    }

    internal fun userAgentForTest(): String? = userAgent

    internal fun refererForTest(): String? = referer
}
