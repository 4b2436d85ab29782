/*
 * Holds one favorite entry and validates it on construction through LocalLibraryValidation. Only
 * SERIES_EPISODE favorites may carry episode details. Any failed check makes require throw
 * IllegalArgumentException, so an invalid record is never created.
 */
package com.lormerio.mobile.core.library

data class LocalFavoriteRecord(
    val ref: String,
    val kind: FavoriteMediaKind,
    val title: String? = null,
    val category: String? = null,
    val parentRef: String? = null,
    val showTitle: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
) {
    init {
        require(LocalLibraryValidation.validReference(ref)) { "Invalid favorite reference" }
        require(LocalLibraryValidation.validLabel(title)) { "Invalid favorite label" }
        require(LocalLibraryValidation.validLabel(category)) { "Invalid favorite label" }
        // For an episode, parentRef may be null. For any other kind, setting any of the four
        // episode fields fails.
        if (kind == FavoriteMediaKind.SERIES_EPISODE) {
            require(parentRef == null || LocalLibraryValidation.validReference(parentRef)) {
                "Invalid favorite parent reference"
            }
            require(LocalLibraryValidation.validLabel(showTitle)) { "Invalid favorite label" }
            require(LocalLibraryValidation.validSeason(season)) { "Invalid favorite season" }
            require(LocalLibraryValidation.validEpisode(episode)) { "Invalid favorite episode" }
        } else require(parentRef == null && showTitle == null && season == null && episode == null) {
            "Episode metadata is only valid for an episode favorite"
        }
    }

    /**
     * Keeps field values out of logs, while the data class's equality and hashCode still use every
     * field.
     */
    override fun toString(): String = "<protected-local-favorite>"
}
