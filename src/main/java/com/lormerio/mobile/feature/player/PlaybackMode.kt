/*
 * Separates live playback from on-demand playback, where a Vod carries a validated progressKey
 * that is compared by value and hidden from toString.
 */
package com.lormerio.mobile.feature.player

sealed interface PlaybackMode {
    data object Live : PlaybackMode

    class Vod(val progressKey: String) : PlaybackMode {
        init {
            // Throws IllegalArgumentException when the key fails isSafeIdentifier with a
            // MAX_PROGRESS_KEY_LENGTH-character limit.
            require(progressKey.isSafeIdentifier(maxLength = MAX_PROGRESS_KEY_LENGTH)) {
                "Invalid VOD progress key"
            }
        }

        /**
         * Equality depends only on progressKey, so two Vod instances with the same key act as the
         * same map key.
         */
        override fun equals(other: Any?): Boolean {
            return other is Vod && progressKey == other.progressKey
        }

        override fun hashCode(): Int = progressKey.hashCode()

        override fun toString(): String = "Vod(progressKey=<protected>)"
    }
}
