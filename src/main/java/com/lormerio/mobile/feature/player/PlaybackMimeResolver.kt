/*
 * Decides the PlaybackFormat for a stream by trying four sources in priority order: an explicit
 * StreamFormat, the content-type hint, the URL, and then a default supplied by the caller. The URL
 * step checks known format query parameters before the path extension, so a URL ending in .mp4
 * with format=hls resolves to HLS. All matching ignores case and drops anything after ';'.
 */
package com.lormerio.mobile.feature.player

import com.lormerio.mobile.core.model.StreamFormat
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

internal object PlaybackMimeResolver {
    fun resolve(
        declaredFormat: StreamFormat,
        contentTypeHint: String?,
        urlHint: String?,
        defaultAutoFormat: PlaybackFormat,
    ): PlaybackFormat {
        return declaredFormat.explicitPlaybackFormat()
            ?: fromContentType(contentTypeHint)
            ?: fromUrlPath(urlHint)
            ?: defaultAutoFormat
    }

    fun fromContentType(contentType: String?): PlaybackFormat? {
        // Dropping parameters and case turns "Application/X-MpegURL; charset=utf-8" into
        // "application/x-mpegurl", which maps to HLS; a null hint stays null and falls through to
        // else.
        return when (
            contentType
                ?.substringBefore(';')
                ?.trim()
                ?.lowercase(Locale.ROOT)
        ) {
            "application/vnd.apple.mpegurl",
            "application/x-mpegurl",
            "audio/mpegurl",
            "audio/x-mpegurl",
            -> PlaybackFormat.HLS
            "video/mp2t" -> PlaybackFormat.MPEG_TS
            "video/mp4",
            "application/mp4",
            -> PlaybackFormat.MP4
            "video/hevc",
            "video/h265",
            "video/x-h265",
            -> PlaybackFormat.HEVC
            else -> null
        }
    }

    fun fromUrlPath(url: String?): PlaybackFormat? {
        // When the URL is malformed, URI throws; runCatching turns that into null, so resolution
        // falls through to the default instead of failing.
        val uri = url?.let { value -> runCatching { URI(value) }.getOrNull() } ?: return null
        uri.rawQuery.formatFromParameters()?.let { return it }
        // getPath returns the decoded path, or null for an opaque URI such as "mailto:x"; orEmpty
        // makes that case match no extension.
        val path = uri.path.orEmpty().lowercase(Locale.ROOT)
        return when {
            path.endsWith(".m3u8") -> PlaybackFormat.HLS
            path.endsWith(".ts") ||
                path.endsWith(".m2ts") ||
                path.endsWith(".mpegts") -> PlaybackFormat.MPEG_TS
            path.endsWith(".mp4") ||
                path.endsWith(".m4v") -> PlaybackFormat.MP4
            path.endsWith(".hevc") ||
                path.endsWith(".h265") ||
                path.endsWith(".265") -> PlaybackFormat.HEVC
            else -> null
        }
    }

    private fun String?.formatFromParameters(): PlaybackFormat? {
        val query = this ?: return null
        // The first field whose decoded key is in FORMAT_QUERY_KEYS and whose value is recognized
        // decides the result; unrecognized values keep the scan going, so "type=video&ext=ts"
        // gives MPEG_TS.
        query.split('&').forEach { field ->
            val separator = field.indexOf('=')
            // Skips fields that have no '=' or an empty key, such as "=hls".
            if (separator <= 0) return@forEach
            val key = decodeQueryPart(field.substring(0, separator)).lowercase(Locale.ROOT)
            if (key !in FORMAT_QUERY_KEYS) return@forEach
            val value = decodeQueryPart(field.substring(separator + 1))
                .lowercase(Locale.ROOT)
                .substringBefore(';')
            when (value) {
                "m3u8",
                "hls",
                "application/x-mpegurl",
                "application/vnd.apple.mpegurl",
                -> return PlaybackFormat.HLS
                "ts",
                "mpegts",
                "mpeg-ts",
                "video/mp2t",
                -> return PlaybackFormat.MPEG_TS
                "mp4",
                "video/mp4",
                "application/mp4",
                -> return PlaybackFormat.MP4
                "hevc",
                "h265",
                "video/hevc",
                "video/h265",
                -> return PlaybackFormat.HEVC
            }
        }
        return null
    }

    private fun decodeQueryPart(value: String): String {
        // URLDecoder also turns '+' into a space; on a malformed escape such as "%zz" it throws,
        // and the raw text is kept instead.
        return runCatching {
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        }.getOrDefault(value)
    }

    private fun StreamFormat.explicitPlaybackFormat(): PlaybackFormat? {
        // AUTO returns null so the content-type and URL hints get a chance; every other value maps
        // to the PlaybackFormat of the same name.
        return when (this) {
            StreamFormat.AUTO -> null
            StreamFormat.HLS -> PlaybackFormat.HLS
            StreamFormat.MPEG_TS -> PlaybackFormat.MPEG_TS
            StreamFormat.MP4 -> PlaybackFormat.MP4
            StreamFormat.HEVC -> PlaybackFormat.HEVC
        }
    }

    private val FORMAT_QUERY_KEYS = setOf(
        "container",
        "demux",
        "ext",
        "extension",
        "format",
        "mime",
        "output",
        "stream_format",
        "type",
    )
}
