package com.lormerio.mobile.feature.player

import androidx.media3.common.C
import java.io.EOFException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.UnknownHostException

/**
 * Walks the cause chain from this throwable outward and returns the first link of type T, or null
 * when none matches.
 */
private inline fun <reified T : Throwable> Throwable.findCause(): T? {
    var current: Throwable? = this
    while (current != null) {
        if (current is T) return current
        current = current.cause
    }
    return null
}

private inline fun <reified T : Throwable> Throwable.hasCause(): Boolean = findCause<T>() != null

/**
 * True when any link in the cause chain is one of these I/O types, not only the outermost
 * exception.
 */
internal fun Throwable.hasAnyNetworkCause(): Boolean =
    hasCause<UnknownHostException>() ||
        hasCause<ConnectException>() ||
        hasCause<NoRouteToHostException>() ||
        hasCause<SocketException>() ||
        hasCause<EOFException>()

/**
 * Decoder, Drm, BehindLiveWindow and Unknown are excluded, so only network and source problems may
 * switch to another source.
 */
internal fun PlaybackFailure.canUseSourceFallback(): Boolean =
    this == PlaybackFailure.NetworkConnection ||
        this == PlaybackFailure.NetworkTimeout ||
        this is PlaybackFailure.HttpStatus ||
        this == PlaybackFailure.SourceFormat

/**
 * SourceFormat, BehindLiveWindow and Unknown all get the generic message.
 */
internal fun PlaybackFailure.userMessage(): String = when (this) {
    PlaybackFailure.NetworkConnection,
    PlaybackFailure.NetworkTimeout,
    is PlaybackFailure.HttpStatus -> "No se pudo recuperar el vídeo desde la red."
    PlaybackFailure.Decoder -> "Este dispositivo no puede decodificar el vídeo."
    PlaybackFailure.Drm -> "No se pudo autorizar la reproducción."
    else -> "No se pudo reproducir este contenido."
}

internal fun PlaybackTrackKind.media3TrackType(): Int = when (this) {
    PlaybackTrackKind.AUDIO -> C.TRACK_TYPE_AUDIO
    PlaybackTrackKind.SUBTITLE -> C.TRACK_TYPE_TEXT
    PlaybackTrackKind.VIDEO_QUALITY -> C.TRACK_TYPE_VIDEO
}

internal fun safeTrackText(value: String?): String? {
    val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    if (text.length > 80) return null
    if (text.any { Character.isISOControl(it) }) return null
    if (
        text.contains("http://", ignoreCase = true) ||
        text.contains("https://", ignoreCase = true) ||
        text.contains("token=", ignoreCase = true)
    ) {
        return null
    }
    return text
}
