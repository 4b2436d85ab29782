/*
 * Maps favorite media kinds to and from their wire strings; an unrecognized string yields null.
 */
package com.lormerio.mobile.core.library

enum class FavoriteMediaKind(internal val wireValue: String) {
    LIVE("live"),
    MOVIE("movie"),
    SERIES("series"),
    SERIES_EPISODE("seriesEpisode"),
    ;

    companion object {
        fun fromWireValue(value: String): FavoriteMediaKind? =
            entries.firstOrNull { it.wireValue == value }
    }
}
