/*
 * Holds up to three playback addresses, primary first, and turns them into Media3 requests.
 * Construction rejects any address that is not an http or https URL without embedded user info.
 * Request headers are attached only to addresses sharing the primary's origin, so fallbacks on
 * another origin never receive them.
 */
package com.lormerio.mobile.core.model

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A primary playback address plus fallback addresses. The values are kept
 * out of the string form of this class.
 */
class PrivatePlaybackSource(
    primaryUrl: String,
    fallbackUrls: List<String> = emptyList(),
    private val requestHeaders: AllowedRequestHeaders? = null,
) {
    /**
     * distinct keeps the first occurrence, so the primary stays at index zero; for example, a
     * primary plus three fallbacks, one repeating the primary, yields three entries.
     */
    private val protectedUrls: List<String> = (listOf(primaryUrl) + fallbackUrls)
        .distinct()
        .take(MAX_CANDIDATES)

    init {
        require(protectedUrls.isNotEmpty()) { "A playback source requires an address" }
        require(protectedUrls.all(::isSafeWebAddress)) { "Invalid playback address" }
    }

    /**
     * Order is preserved, so Media3 receives the primary before the fallbacks.
     */
    internal fun requestsForMedia3(): List<Media3PlaybackRequest> = protectedUrls.map { url ->
        Media3PlaybackRequest(
            url = url,
            headers = headersForMedia3(url),
        )
    }

    /**
     * Reveals headers only for candidates on the same origin as the primary
     * address.
     */
    internal fun headersForMedia3(requestUrl: String): Map<String, String> =
        if (hasSameOrigin(protectedUrls.first(), requestUrl)) {
            requestHeaders?.asMapForMedia3().orEmpty()
        } else {
            emptyMap()
        }

    internal fun primaryUrlForTest(): String = protectedUrls.first()

    override fun equals(other: Any?): Boolean = other is PrivatePlaybackSource &&
        protectedUrls == other.protectedUrls &&
        requestHeaders == other.requestHeaders

    override fun hashCode(): Int = protectedUrls.hashCode() * 31 + (requestHeaders?.hashCode() ?: 0)
    override fun toString(): String = "<protected-playback-source>"

    private fun isSafeWebAddress(value: String): Boolean {
        // Size is checked on the encoded byte length before any parsing is attempted.
        if (value.toByteArray().size > MAX_URL_BYTES) return false
        if (value.any(Char::isISOControl)) return false
        val url = value.toHttpUrlOrNull() ?: return false
        return (url.scheme == "https" || url.scheme == "http") &&
            url.username.isEmpty() &&
            url.password.isEmpty()
    }

    /**
     * HttpUrl.port fills in the scheme's default port, so an explicit 443 matches an implicit one
     * over https; input that fails to parse counts as a different origin.
     */
    private fun hasSameOrigin(first: String, second: String): Boolean {
        val firstUrl = first.toHttpUrlOrNull() ?: return false
        val secondUrl = second.toHttpUrlOrNull() ?: return false
        return firstUrl.scheme == secondUrl.scheme &&
            firstUrl.host == secondUrl.host &&
            firstUrl.port == secondUrl.port
    }

    private companion object {
        const val MAX_URL_BYTES = 8_192
        const val MAX_CANDIDATES = 3
    }
}
