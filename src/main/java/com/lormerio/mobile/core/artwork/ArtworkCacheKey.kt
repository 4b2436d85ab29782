/*
 * Builds a cache key by SHA-256 hashing profile, language and URL, joined by NUL characters, as
 * lowercase hex.
 */
package com.lormerio.mobile.core.artwork

import java.security.MessageDigest

internal object ArtworkCacheKey {
    fun forRequest(profileId: String, language: String, rawUrl: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$profileId\u0000$language\u0000$rawUrl".toByteArray())
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }
}
