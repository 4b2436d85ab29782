/*
 * Adapts the local library's VOD progress records to the player's progress store, converting
 * between millisecond progress and whole-second records. Every record is scoped by list and
 * viewer. Each record also carries the kind, title and series and episode details captured from a
 * single media entry. Those details are fixed when fromMediaEntry builds the store, since the
 * constructor is private.
 */
package com.lormerio.mobile.feature.player

import com.lormerio.mobile.core.library.LocalLibraryStore
import com.lormerio.mobile.core.library.LocalVodProgressRecord
import com.lormerio.mobile.core.library.VodMediaKind
import com.lormerio.mobile.core.model.MediaEntry
import com.lormerio.mobile.core.model.MediaKind

internal class LocalLibraryPlaybackProgressStore private constructor(
    private val library: LocalLibraryStore,
    private val listId: String,
    private val viewerId: String,
    private val kind: VodMediaKind,
    private val title: String,
    private val parentRef: String?,
    private val showTitle: String?,
    private val season: Int?,
    private val episode: Int?,
) : PlaybackProgressStore {
    /**
     * The key is looked up as the library ref, and the stored ref comes back as the key; a missing
     * record yields null.
     */
    override fun load(key: String): PlaybackProgress? {
        val record = library.vodProgress(listId, kind, key, viewerId) ?: return null
        return PlaybackProgress(
            key = record.ref,
            positionMs = record.positionSeconds.secondsToMillis(),
            durationMs = record.durationSeconds?.secondsToMillis(),
            updatedAtEpochMs = record.updatedAtMillis,
            completedAtEpochMs = record.completedAtMillis,
        )
    }

    /**
     * Positions are truncated to whole seconds on save, so 1,999 ms is stored as 1 s and loads
     * back as 1,000 ms.
     */
    override fun save(progress: PlaybackProgress) {
        library.saveVodProgress(
            listId = listId,
            progress = LocalVodProgressRecord(
                ref = progress.key,
                kind = kind,
                positionSeconds = progress.positionMs.millisToBoundedSeconds(),
                durationSeconds = progress.durationMs?.millisToBoundedSeconds(),
                updatedAtMillis = progress.updatedAtEpochMs,
                completedAtMillis = progress.completedAtEpochMs,
                parentRef = parentRef,
                title = title,
                showTitle = showTitle,
                season = season,
                episode = episode,
            ),
            viewerId = viewerId,
        )
    }

    override fun remove(key: String) {
        library.removeVodProgress(listId, kind, key, viewerId)
    }

    companion object {
        fun fromMediaEntry(
            library: LocalLibraryStore,
            listId: String,
            viewerId: String,
            media: MediaEntry,
            seriesTitle: String? = null,
        ): LocalLibraryPlaybackProgressStore {
            // Live channels and series containers fail here with IllegalArgumentException, and the
            // else branch below throws IllegalStateException for any other kind.
            require(media.kind != MediaKind.LIVE && media.kind != MediaKind.SERIES) {
                "Only playable VOD entries have progress"
            }
            val progressKind = when (media.kind) {
                MediaKind.MOVIE -> VodMediaKind.MOVIE
                MediaKind.SERIES_EPISODE -> VodMediaKind.SERIES_EPISODE
                else -> error("Only playable VOD entries have progress")
            }
            return LocalLibraryPlaybackProgressStore(
                library = library,
                listId = listId,
                viewerId = viewerId,
                kind = progressKind,
                title = media.title,
                parentRef = media.parentSeriesId,
                showTitle = seriesTitle,
                season = media.seasonNumber,
                episode = media.episodeNumber,
            )
        }
    }
}

/**
 * Seven days in seconds, which is 604,800, caps stored positions and durations.
 */
private const val MAX_PROGRESS_SECONDS = 7L * 24L * 60L * 60L

/**
 * Integer division truncates, and then the value is clamped to 0..MAX_PROGRESS_SECONDS, so
 * negatives become 0 and the result always fits in an Int.
 */
private fun Long.millisToBoundedSeconds(): Int =
    (this / 1_000L).coerceIn(0L, MAX_PROGRESS_SECONDS).toInt()

/**
 * The multiplication is done in Long, so no stored seconds value overflows.
 */
private fun Int.secondsToMillis(): Long = this * 1_000L
