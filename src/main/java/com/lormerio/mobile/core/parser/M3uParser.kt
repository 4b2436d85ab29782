package com.lormerio.mobile.core.parser

import com.lormerio.mobile.core.model.AllowedRequestHeaders
import com.lormerio.mobile.core.model.CanonicalSyncIds
import com.lormerio.mobile.core.model.Catalog
import com.lormerio.mobile.core.model.Episode
import com.lormerio.mobile.core.model.M3uIdentityMetadata
import com.lormerio.mobile.core.model.MediaEntry
import com.lormerio.mobile.core.model.MediaKind
import com.lormerio.mobile.core.model.PlaylistType
import com.lormerio.mobile.core.model.PrivateArtworkUrl
import com.lormerio.mobile.core.model.PrivatePlaybackSource
import com.lormerio.mobile.core.model.PrivateProviderId
import com.lormerio.mobile.core.model.SafeCatalogText
import com.lormerio.mobile.core.model.SeriesEntry
import com.lormerio.mobile.core.model.StreamFormat
import java.io.Reader
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Turns an M3U playlist (a plain link or an Xtream get.php answer) into a Catalog. Only
 * M3uParseException and the reader's own IOExceptions leave it: an entry that a model rejects is
 * skipped.
 */
internal class M3uParser(
    private val maximumLineChars: Int = 16 * 1024,
    private val maximumEntries: Int = 50_000,
) {
    fun parse(
        reader: Reader,
        baseUrl: HttpUrl,
        sourceType: PlaylistType,
        allowInsecureHttp: Boolean,
    ): Catalog {
        val lines = BoundedLines(reader, maximumLineChars)
        val header = lines.next()?.removePrefix("\uFEFF")?.trim()
        if (header == null || !header.startsWith("#EXTM3U")) fail(M3uParseFailure.INVALID_PLAYLIST)

        val parsed = mutableListOf<ParsedEntry>()
        var info: String? = null
        var userAgent: String? = null
        var referer: String? = null
        while (true) {
            val line = lines.next()?.trim() ?: break
            when {
                line.isEmpty() -> Unit
                line.startsWith("#EXTINF:", ignoreCase = true) -> {
                    info = line
                    userAgent = null
                    referer = null
                }
                line.startsWith("#EXTVLCOPT:http-user-agent=", ignoreCase = true) ->
                    userAgent = line.substringAfter('=')
                line.startsWith("#EXTVLCOPT:http-referrer=", ignoreCase = true) ->
                    referer = line.substringAfter('=')
                line.startsWith("#") -> Unit
                // A URL line closes the entry opened by the last #EXTINF; a bare URL is not an entry.
                else -> info?.let { extinf ->
                    if (parsed.size >= maximumEntries) fail(M3uParseFailure.TOO_MANY_ENTRIES)
                    parseEntry(extinf, line, userAgent, referer, baseUrl, sourceType, allowInsecureHttp)
                        ?.let(parsed::add)
                    info = null
                }
            }
        }
        val catalog = buildCatalog(parsed)
        if (catalog.isEmpty) fail(M3uParseFailure.INVALID_PLAYLIST)
        return catalog
    }

    private fun parseEntry(
        extinf: String,
        rawUrl: String,
        userAgent: String?,
        referer: String?,
        baseUrl: HttpUrl,
        sourceType: PlaylistType,
        allowInsecureHttp: Boolean,
    ): ParsedEntry? {
        val url = rawUrl.toHttpUrlOrNull() ?: baseUrl.resolve(rawUrl) ?: return null
        if (url.scheme == "http" && !allowInsecureHttp) {
            fail(M3uParseFailure.INSECURE_TRANSPORT_REQUIRES_CONSENT)
        }
        val attributes = ATTRIBUTE.findAll(extinf.substringBeforeLast(','))
            .associate { it.groupValues[1].lowercase() to it.groupValues[2] }
        val duration = DURATION.find(extinf)?.groupValues?.get(1)?.toLongOrNull()
        val title = SafeCatalogText.sanitizeDisplay(
            extinf.substringAfterLast(',', "").ifBlank { attributes["tvg-name"].orEmpty() },
            UNTITLED,
        )
        val category = SafeCatalogText.sanitizeDisplay(attributes["group-title"], UNCATEGORIZED)
        val path = url.encodedPath.lowercase()
        val episodeMatch = EPISODE.find(title)
        val kind = when {
            sourceType == PlaylistType.XTREAM && "/live/" in path -> MediaKind.LIVE
            sourceType == PlaylistType.XTREAM && "/movie/" in path -> MediaKind.MOVIE
            sourceType == PlaylistType.XTREAM && "/series/" in path -> MediaKind.SERIES_EPISODE
            episodeMatch != null -> MediaKind.SERIES_EPISODE
            duration == -1L || path.endsWith(".m3u8") || path.endsWith(".ts") -> MediaKind.LIVE
            else -> MediaKind.MOVIE
        }
        return runCatching {
            val seriesTitle = if (kind == MediaKind.SERIES_EPISODE) {
                SafeCatalogText.sanitizeDisplay(
                    episodeMatch?.let { title.substring(0, it.range.first).trimEnd(' ', '-', '–', ':', '|', '.') },
                    title,
                )
            } else {
                null
            }
            val season = episodeMatch?.groupValues?.get(1)?.toInt()?.takeIf { seriesTitle != null }
            val episode = episodeMatch?.groupValues?.get(2)?.toInt()?.takeIf { seriesTitle != null }
            val providerId = if (sourceType == PlaylistType.XTREAM) {
                url.pathSegments.lastOrNull()?.substringBeforeLast('.')?.let(PrivateProviderId::fromUntrusted)
            } else {
                null
            }
            val metadata = M3uIdentityMetadata(title, category, seriesTitle, season, episode)
            val id = if (sourceType == PlaylistType.XTREAM) {
                CanonicalSyncIds.forXtream(kind, requireNotNull(providerId).revealForProviderRequest())
            } else {
                CanonicalSyncIds.forM3u(kind, attributes["tvg-id"], metadata)
            }
            ParsedEntry(
                id = id,
                url = url.toString(),
                title = title,
                category = category,
                kind = kind,
                format = path.streamFormat(),
                artwork = PrivateArtworkUrl.fromUntrusted(attributes["tvg-logo"], baseUrl, allowInsecureHttp),
                headers = AllowedRequestHeaders.fromUntrusted(userAgent, referer),
                providerId = providerId,
                seriesTitle = seriesTitle,
                season = season,
                episode = episode,
                seriesId = seriesTitle?.let { seriesId(it, category, sourceType) },
            )
        }.getOrNull()
    }

    private fun buildCatalog(parsed: List<ParsedEntry>): Catalog {
        // Entries sharing an id are one item; their later URLs become its fallbacks.
        val merged = parsed.groupBy { it.id }.values.mapNotNull { same ->
            val first = same.first()
            runCatching {
                MediaEntry(
                    id = first.id,
                    title = first.title,
                    category = first.category,
                    kind = first.kind,
                    format = first.format,
                    artwork = first.artwork,
                    playbackSource = PrivatePlaybackSource(first.url, same.drop(1).map { it.url }, first.headers),
                    providerId = first.providerId,
                    parentSeriesId = first.seriesId,
                    seasonNumber = first.season,
                    episodeNumber = first.episode,
                ) to first
            }.getOrNull()
        }
        val series = merged.filter { it.first.kind == MediaKind.SERIES_EPISODE }
            .groupBy { it.second.seriesId }
            .values.mapNotNull { episodes ->
                val (_, first) = episodes.first()
                runCatching {
                    SeriesEntry(
                        id = requireNotNull(first.seriesId),
                        title = requireNotNull(first.seriesTitle),
                        category = first.category,
                        artwork = first.artwork,
                        episodes = episodes
                            .map { (media, entry) ->
                                Episode(media.id, media, requireNotNull(entry.seriesTitle), entry.season, entry.episode)
                            }
                            .sortedWith(compareBy({ it.seasonNumber ?: Int.MAX_VALUE }, { it.episodeNumber ?: Int.MAX_VALUE })),
                    )
                }.getOrNull()
            }
        return Catalog(
            live = merged.map { it.first }.filter { it.kind == MediaKind.LIVE },
            movies = merged.map { it.first }.filter { it.kind == MediaKind.MOVIE },
            series = series,
        )
    }

    /**
     * An M3U series is identified by its title and group; an Xtream answer names no series id, so
     * the digest of its title stands in as the provider's key.
     */
    private fun seriesId(title: String, category: String, sourceType: PlaylistType): String {
        val m3uId = CanonicalSyncIds.forM3u(MediaKind.SERIES, null, M3uIdentityMetadata(title, category))
        return if (sourceType == PlaylistType.XTREAM) {
            CanonicalSyncIds.forXtream(MediaKind.SERIES, m3uId.substringAfterLast(':'))
        } else {
            m3uId
        }
    }

    private fun String.streamFormat(): StreamFormat = when {
        endsWith(".m3u8") -> StreamFormat.HLS
        endsWith(".ts") -> StreamFormat.MPEG_TS
        endsWith(".mp4") -> StreamFormat.MP4
        else -> StreamFormat.AUTO
    }

    private fun fail(failure: M3uParseFailure): Nothing = throw M3uParseException(failure)

    private class ParsedEntry(
        val id: String,
        val url: String,
        val title: String,
        val category: String,
        val kind: MediaKind,
        val format: StreamFormat,
        val artwork: PrivateArtworkUrl?,
        val headers: AllowedRequestHeaders?,
        val providerId: PrivateProviderId?,
        val seriesTitle: String?,
        val season: Int?,
        val episode: Int?,
        val seriesId: String?,
    )

    /** Reads one line at a time and never holds more than the bound of a single line. */
    private class BoundedLines(private val reader: Reader, private val maximumChars: Int) {
        private val buffer = CharArray(8 * 1024)
        private var length = 0
        private var position = 0

        fun next(): String? {
            val line = StringBuilder()
            while (true) {
                if (position == length) {
                    length = reader.read(buffer)
                    position = 0
                    if (length <= 0) {
                        length = 0
                        return line.takeIf { it.isNotEmpty() }?.toString()
                    }
                }
                val character = buffer[position++]
                if (character == '\n') return line.toString().removeSuffix("\r")
                if (line.length == maximumChars) fail(M3uParseFailure.LINE_TOO_LARGE)
                line.append(character)
            }
        }

        private fun fail(failure: M3uParseFailure): Nothing = throw M3uParseException(failure)
    }

    private companion object {
        const val UNTITLED = "Sin título"
        const val UNCATEGORIZED = "Sin categoría"
        val ATTRIBUTE = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")
        val DURATION = Regex("""^#EXTINF:\s*(-?\d+)""", RegexOption.IGNORE_CASE)
        val EPISODE = Regex("""\b[Ss](\d{1,4})\s*[Ee](\d{1,5})\b""")
    }
}
