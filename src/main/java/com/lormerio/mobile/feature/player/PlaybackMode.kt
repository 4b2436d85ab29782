package com.lormerio.mobile.feature.player

sealed interface PlaybackMode {
    data object Live : PlaybackMode

    class Vod(val progressKey: String) : PlaybackMode {
        init {
            // Throws IllegalArgumentException when the key fails isSafeIdentifier with a
            // 220-character limit.
            require(progressKey.isSafeIdentifier(maxLength = 220)) {
                "Invalid VOD progress key"
            }
        }

        override fun equals(other: Any?): Boolean {
            return other is Vod && progressKey == other.progressKey
        }

        override fun hashCode(): Int = progressKey.hashCode()

        /**
         * The key is hidden from the string form but still decides equality.
         */
        override fun toString(): String = "Vod(progressKey=<protected>)"
    }
}
