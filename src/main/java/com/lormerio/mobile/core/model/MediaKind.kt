/*
 * Lists the catalogue kinds, each paired with a fixed string such as seriesEpisode.
 */
package com.lormerio.mobile.core.model

enum class MediaKind(val syncValue: String) {
    LIVE("live"),
    MOVIE("movie"),
    SERIES("series"),
    SERIES_EPISODE("seriesEpisode"),
}
