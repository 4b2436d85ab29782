/*
 * Optional descriptive fields for a media item, with a toString that prints none of them.
 */
package com.lormerio.mobile.core.model

data class MediaMetadata(
    val description: String? = null,
    val genre: String? = null,
    val releaseYear: Int? = null,
    val durationSeconds: Int? = null,
    val rating: String? = null,
) {
    override fun toString(): String = "<protected-media-metadata>"
}
