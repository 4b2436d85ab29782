package com.lormerio.mobile.feature.player

import java.net.URI

internal const val MAX_MEDIA_ID_LENGTH = 220
private const val MAX_PROGRESS_KEY_LENGTH = 220
internal const val MAX_URI_LENGTH = 8_192
internal const val MAX_TITLE_LENGTH = 200

internal fun String?.sanitizeHeaderValue(name: String, maxLength: Int): String? {
    // A null or whitespace-only value becomes null rather than an empty header. Other values must
    // pass the length and control-character check.
    val clean = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    require(clean.length <= maxLength && !clean.hasHttpControlCharacters()) {
        "$name contains unsafe characters"
    }
    return clean
}

/**
 * Flags C0 controls and DEL, for example CR and LF, which could split an HTTP header.
 */
internal fun String.hasHttpControlCharacters(): Boolean = any { character ->
    character < ' ' || character == '\u007F'
}

internal fun String.isSafeIdentifier(maxLength: Int): Boolean =
    isNotBlank() && length <= maxLength && !hasHttpControlCharacters()

internal fun String.requireHttpUri(label: String) {
    val uri = runCatching { URI(this) }.getOrNull()
    // A URI that cannot be parsed, a relative one, one with no host or one with embedded user info
    // is rejected.
    val valid = uri?.isAbsolute == true &&
        uri.host != null &&
        uri.rawUserInfo == null &&
        (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true))
    require(valid) { "$label must be an absolute HTTP(S) URI" }
}
