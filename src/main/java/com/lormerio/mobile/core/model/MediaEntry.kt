/*
 * Describes one playable catalogue item, checked on construction: the id must be canonical, the
 * title and category must pass the display-text check, and series containers are rejected.
 */
package com.lormerio.mobile.core.model

data class MediaEntry(
    val id: String,
    val title: String,
    val category: String,
    val kind: MediaKind,
    val format: StreamFormat,
    val artwork: PrivateArtworkUrl? = null,
    val metadata: MediaMetadata? = null,
    val playbackSource: PrivatePlaybackSource? = null,
    val providerId: PrivateProviderId? = null,
    val parentSeriesId: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
) {
    init {
        require(CanonicalSyncIds.isCanonical(id)) { "Invalid media identifier" }
        require(SafeCatalogText.isDisplayText(title)) { "Invalid media title" }
        require(SafeCatalogText.isDisplayText(category)) { "Invalid media category" }
        require(kind != MediaKind.SERIES) { "A playable entry cannot be a series container" }
        // An episode needs a canonical parent id, while its season and episode numbers stay
        // optional; for example, a SERIES_EPISODE with a null parentSeriesId fails here.
        if (kind == MediaKind.SERIES_EPISODE) {
            require(
                parentSeriesId != null &&
                    CanonicalSyncIds.isCanonical(parentSeriesId),
            ) { "An episode requires a canonical parent" }
        } else {
            // For LIVE or MOVIE entries, setting any parent or numbering field fails construction.
            require(parentSeriesId == null && seasonNumber == null && episodeNumber == null) {
                "Episode fields are only valid for episodes"
            }
        }
    }

    override fun toString(): String =
        "MediaEntry(id=<opaque>, kind=$kind, payload=<protected>)"
}
