/*
 * Holds one saved playback position for a movie or series episode, and construction fails unless
 * every field passes the LocalLibraryValidation checks. Episode records need a valid parent
 * reference and must pass the show-title, season and episode checks. Every other kind must leave
 * those four fields null.
 */
package com.lormerio.mobile.core.library

data class LocalVodProgressRecord(
    val ref: String,
    val kind: VodMediaKind,
    val positionSeconds: Int,
    val durationSeconds: Int? = null,
    val updatedAtMillis: Long,
    val completedAtMillis: Long? = null,
    val parentRef: String? = null,
    val title: String? = null,
    val showTitle: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
) {
    init {
        // Positions and durations are capped at one week (604 800 s); timestamps must not predate 2000-01-01 UTC.
        require(LocalLibraryValidation.validReference(ref)) { "Invalid progress reference" }
        require(positionSeconds in 0..LocalLibraryValidation.MAX_PLAYBACK_SECONDS) { "Invalid progress position" }
        require(durationSeconds == null || durationSeconds in 0..LocalLibraryValidation.MAX_PLAYBACK_SECONDS) { "Invalid progress duration" }
        require(updatedAtMillis >= LocalLibraryValidation.MIN_UNIX_MILLISECONDS) { "Invalid progress timestamp" }
        require(completedAtMillis == null || completedAtMillis >= LocalLibraryValidation.MIN_UNIX_MILLISECONDS) { "Invalid completion timestamp" }
        require(LocalLibraryValidation.validLabel(title)) { "Invalid progress label" }
        if (kind == VodMediaKind.SERIES_EPISODE) {
            require(parentRef != null && LocalLibraryValidation.validReference(parentRef)) { "An episode progress record requires a parent reference" }
            require(LocalLibraryValidation.validLabel(showTitle)) { "Invalid progress label" }
            require(LocalLibraryValidation.validSeason(season)) { "Invalid progress season" }
            require(LocalLibraryValidation.validEpisode(episode)) { "Invalid progress episode" }
        } else {
            // Because a data class copy() also runs this init block, changing kind away from
            // SERIES_EPISODE throws unless the four episode fields are cleared in the same call.
            require(parentRef == null && showTitle == null && season == null && episode == null) {
                "Episode metadata is only valid for episode progress"
            }
        }
    }

    /**
     * Replaces the generated toString, so references and titles stay out of logs and string
     * templates.
     */
    override fun toString(): String = "<protected-local-vod-progress>"
}
