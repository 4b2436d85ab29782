/*
 * Every source gets the entry's mode, title and autoplay flag, while its format is resolved
 * separately from the declared format, content-type hint and that source's URL.
 */
package com.lormerio.mobile.feature.player

import com.lormerio.mobile.core.model.MediaEntry
import com.lormerio.mobile.core.model.MediaKind

/**
 * Projects a catalog entry into normalized playback requests, one per source URL, keeping
 * the source headers and the strongest available format signal.
 */
object PlaybackRequestFactory {
    fun fromMediaEntry(
        entry: MediaEntry,
        contentTypeHint: String? = null,
        defaultAutoFormat: PlaybackFormat? = null,
        autoplay: Boolean = true,
    ): List<PlaybackRequest> {
        // Empty or missing sources return before the kind check, so a SERIES entry without sources
        // yields an empty list instead of throwing.
        val sourceRequests = entry.playbackSource?.requestsForMedia3().orEmpty()
        if (sourceRequests.isEmpty()) return emptyList()
        val mode = when (entry.kind) {
            MediaKind.LIVE -> PlaybackMode.Live
            MediaKind.MOVIE, MediaKind.SERIES_EPISODE -> PlaybackMode.Vod(entry.id)
            MediaKind.SERIES -> error("A series container is not playable")
        }
        // An explicit defaultAutoFormat wins; otherwise LIVE falls back to HLS and every other
        // kind to MP4.
        val fallbackFormat = defaultAutoFormat ?: when (entry.kind) {
            MediaKind.LIVE -> PlaybackFormat.HLS
            else -> PlaybackFormat.MP4
        }

        // Only User-Agent and Referer, looked up by exact key, are copied, and startPositionMs
        // stays null for every request built here.
        return sourceRequests.map { source ->
            PlaybackRequest(
                mediaId = entry.id,
                uri = source.url,
                format = PlaybackMimeResolver.resolve(
                    declaredFormat = entry.format,
                    contentTypeHint = contentTypeHint,
                    urlHint = source.url,
                    defaultAutoFormat = fallbackFormat,
                ),
                mode = mode,
                title = entry.title,
                headers = PlaybackHeaders.sanitized(
                    userAgent = source.headers["User-Agent"],
                    referer = source.headers["Referer"],
                ),
                autoplay = autoplay,
            )
        }
    }
}
