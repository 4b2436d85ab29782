/*
 * Describes one playable stream and rejects bad input at construction: the id and title must be
 * bounded and free of control characters, the URI must be absolute HTTP(S) with a host and no user
 * info, and a start position is allowed only for VOD. The helpers below share these checks and
 * trim header values.
 */
package com.lormerio.mobile.feature.player

import com.lormerio.mobile.core.model.MediaEntry
import java.net.URI

data class PlaybackRequest(
    val mediaId: String,
    val uri: String,
    val format: PlaybackFormat,
    val mode: PlaybackMode,
    val title: String? = null,
    val headers: PlaybackHeaders = PlaybackHeaders.none(),
    val autoplay: Boolean = true,
    /**
     * Only for VOD requests.  Must stay null for live streams.
     */
    val startPositionMs: Long? = null,
) {
    val isLive: Boolean get() = mode is PlaybackMode.Live

    init {
        require(mediaId.isSafeIdentifier(MAX_MEDIA_ID_LENGTH)) { "Invalid media id" }
        // Length and control characters are checked before parsing, so oversized or CR/LF-bearing
        // strings fail here rather than inside URI.
        require(uri.length <= MAX_URI_LENGTH && !uri.hasHttpControlCharacters()) {
            "Invalid playback URI"
        }
        uri.requireHttpUri("Playback URI")
        require(title == null || (title.length <= MAX_TITLE_LENGTH && !title.hasHttpControlCharacters())) {
            "Invalid playback title"
        }
        require(startPositionMs == null || startPositionMs >= 0) {
            "Start position cannot be negative"
        }
        // A Live request with any start position throws, so persisted progress must be dropped
        // before building a live request.
        require(mode is PlaybackMode.Vod || startPositionMs == null) {
            "A live request cannot carry a persisted start position"
        }
    }

    companion object {
        fun fromMediaEntry(
            entry: MediaEntry,
            contentTypeHint: String? = null,
            defaultAutoFormat: PlaybackFormat? = null,
            autoplay: Boolean = true,
        ): List<PlaybackRequest> = PlaybackRequestFactory.fromMediaEntry(
            entry = entry,
            contentTypeHint = contentTypeHint,
            defaultAutoFormat = defaultAutoFormat,
            autoplay = autoplay,
        )
    }

    override fun toString(): String =
        "PlaybackRequest(mediaId=<protected>, uri=<protected>, format=$format, " +
            "mode=$mode, title=<protected>, headers=$headers, autoplay=$autoplay, " +
            "startPositionMs=$startPositionMs)"
}

internal const val MAX_MEDIA_ID_LENGTH = 220
internal const val MAX_PROGRESS_KEY_LENGTH = 220
internal const val MAX_URI_LENGTH = 8_192
internal const val MAX_TITLE_LENGTH = 200

internal fun String?.sanitizeHeaderValue(name: String, maxLength: Int): String? {
    // Null, empty or whitespace-only input yields null; otherwise the trimmed value is returned,
    // and an over-long value or one with control characters throws.
    val clean = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    require(clean.length <= maxLength && !clean.hasHttpControlCharacters()) {
        "$name contains unsafe characters"
    }
    return clean
}

/**
 * Matches C0 controls such as tab, CR and LF, plus DEL.
 */
internal fun String.hasHttpControlCharacters(): Boolean = any { character ->
    character < ' ' || character == '\u007F'
}

internal fun String.isSafeIdentifier(maxLength: Int): Boolean =
    isNotBlank() && length <= maxLength && !hasHttpControlCharacters()

internal fun String.requireHttpUri(label: String) {
    // A parse failure becomes null, so malformed strings end in the same require failure instead
    // of a URISyntaxException.
    val uri = runCatching { URI(this) }.getOrNull()
    val valid = uri?.isAbsolute == true &&
        uri.host != null &&
        uri.rawUserInfo == null &&
        (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true))
    require(valid) { "$label must be an absolute HTTP(S) URI" }
}
