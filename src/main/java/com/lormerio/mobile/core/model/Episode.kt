/*
 * Wraps one series-episode entry with its series title and optional numbering; construction fails
 * unless the id equals the entry's id and the entry's kind is SERIES_EPISODE.
 */
package com.lormerio.mobile.core.model

data class Episode(
    val id: String,
    val media: MediaEntry,
    val seriesTitle: String,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
) {
    init {
        require(
            id == media.id &&
                media.kind == MediaKind.SERIES_EPISODE,
        ) { "Episode identity must match its playable entry" }
        require(SafeCatalogText.isDisplayText(seriesTitle)) { "Invalid series title" }
    }

    override fun toString(): String = "Episode(id=<opaque>, payload=<protected>)"
}
