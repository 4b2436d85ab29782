/*
 * Carries optional User-Agent and Referer values for playback requests. sanitized passes each
 * value through sanitizeHeaderValue with its own length cap, checks a surviving Referer with
 * requireHttpUri, and returns the shared NONE when both come out null. asHttpHeaders yields a map
 * holding only the headers that are present, and toString masks the values.
 */
package com.lormerio.mobile.feature.player

/**
 * The private constructor leaves none() and sanitized as the only ways to create an instance, so
 * every instance without values is NONE.
 */
class PlaybackHeaders private constructor(
    val userAgent: String?,
    val referer: String?,
) {
    internal fun asHttpHeaders(): Map<String, String> {
        return buildMap(2) {
            userAgent?.let { put(USER_AGENT, it) }
            referer?.let { put(REFERER, it) }
        }
    }

    companion object {
        private val NONE = PlaybackHeaders(userAgent = null, referer = null)

        fun none(): PlaybackHeaders = NONE

        fun sanitized(
            userAgent: String? = null,
            referer: String? = null,
        ): PlaybackHeaders {
            val safeUserAgent = userAgent.sanitizeHeaderValue(
                name = USER_AGENT,
                maxLength = MAX_USER_AGENT_LENGTH,
            )
            val safeReferer = referer.sanitizeHeaderValue(
                name = REFERER,
                maxLength = MAX_REFERER_LENGTH,
            )?.also { it.requireHttpUri(REFERER) }
            return if (safeUserAgent == null && safeReferer == null) {
                NONE
            } else {
                PlaybackHeaders(
                    userAgent = safeUserAgent,
                    referer = safeReferer,
                )
            }
        }

        private const val MAX_USER_AGENT_LENGTH = 512

        private const val MAX_REFERER_LENGTH = 4096

        private const val USER_AGENT = "User-Agent"

        private const val REFERER = "Referer"
    }

    override fun equals(other: Any?): Boolean {
        return other is PlaybackHeaders &&
            userAgent == other.userAgent &&
            referer == other.referer
    }

    override fun hashCode(): Int {
        // This follows the data-class scheme: two nulls give 0, and the userAgent hash is
        // multiplied by 31 before the referer hash is added.
        var result = userAgent?.hashCode() ?: 0
        result = 31 * result + (referer?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "PlaybackHeaders(<protected>)"
}
