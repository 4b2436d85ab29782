/*
 * Maps Media3 playback exceptions to the player's own failure categories. It goes by error code
 * first. For codes outside the handled values and ranges, it walks the cause chain for timeout or
 * network causes.
 */
package com.lormerio.mobile.feature.player

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import java.net.SocketTimeoutException

internal object Media3FailureClassifier {
    private const val ERROR_CODE_BEHIND_LIVE_WINDOW = 1002

    fun classify(error: PlaybackException): PlaybackFailure = when (error.errorCode) {
        ERROR_CODE_BEHIND_LIVE_WINDOW -> PlaybackFailure.BehindLiveWindow

        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
            PlaybackFailure.NetworkConnection

        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            PlaybackFailure.NetworkTimeout

        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> {
            // Walks the error and its causes to the first invalid-response exception to read the
            // HTTP status; if none is found, the result is Unknown.
            val statusCode = generateSequence<Throwable>(error) { it.cause }
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                .firstOrNull()
                ?.responseCode
            if (statusCode != null) {
                PlaybackFailure.HttpStatus(statusCode)
            } else {
                PlaybackFailure.Unknown
            }
        }

        // Content type errors are grouped with the 3000-range codes as source format failures.
        PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> PlaybackFailure.SourceFormat

        in 3_000..3_999 -> PlaybackFailure.SourceFormat
        in 4_000..4_999 -> PlaybackFailure.Decoder
        in 6_000..6_999 -> PlaybackFailure.Drm

        else -> when {
            // A socket timeout anywhere in the cause chain is checked before other network causes,
            // so a wrapped timeout still reports NetworkTimeout.
            generateSequence<Throwable>(error) { it.cause }.any { it is SocketTimeoutException } ->
                PlaybackFailure.NetworkTimeout
            error.hasAnyNetworkCause() ->
                PlaybackFailure.NetworkConnection
            else -> PlaybackFailure.Unknown
        }
    }
}
