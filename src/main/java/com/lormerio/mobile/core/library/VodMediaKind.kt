/*
 * Pairs each playback kind with its stored string and maps unknown strings back to null.
 */
package com.lormerio.mobile.core.library

enum class VodMediaKind(internal val wireValue: String) {
    MOVIE("movie"),
    SERIES_EPISODE("seriesEpisode"),
    ;

    companion object {
        fun fromWireValue(value: String): VodMediaKind? {
            return entries.firstOrNull { it.wireValue == value }
        }
    }
}
