/*
 * Immutable series record whose init block throws IllegalArgumentException for a malformed id,
 * title or category, or for any episode whose parent is another series.
 */
package com.lormerio.mobile.core.model

data class SeriesEntry(
    val id: String,
    val title: String,
    val category: String,
    val artwork: PrivateArtworkUrl? = null,
    val metadata: MediaMetadata? = null,
    val episodes: List<Episode> = emptyList(),
    val providerId: PrivateProviderId? = null,
) {
    init {
        require(CanonicalSyncIds.isCanonicalForKind(id, MediaKind.SERIES)) { "Invalid series identifier" }
        require(SafeCatalogText.isDisplayText(title)) { "Invalid series title" }
        require(SafeCatalogText.isDisplayText(category)) { "Invalid series category" }
        require(episodes.all { it.media.parentSeriesId == id }) { "Episode belongs to another series" }
    }

    /**
     * Keeps the id, title and other fields out of logs; only the episode count shows.
     */
    override fun toString(): String =
        "SeriesEntry(id=<opaque>, episodes=${episodes.size}, payload=<protected>)"
}
