/*
 * Carries the title, category and optional series and episode numbering for one M3U item; unlike
 * the other model types here, its toString prints every field.
 */
package com.lormerio.mobile.core.model

data class M3uIdentityMetadata(
    val title: String,
    val category: String? = null,
    val seriesTitle: String? = null,
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
) {
    override fun toString(): String =
        "M3uIdentityMetadata(title=$title, category=$category, " +
            "seriesTitle=$seriesTitle, seasonNumber=$seasonNumber, " +
            "episodeNumber=$episodeNumber)"
}
