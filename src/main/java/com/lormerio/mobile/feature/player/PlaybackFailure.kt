/*
 * A closed set of playback failure kinds; only HttpStatus carries data, the status code, and the
 * other cases are singletons.
 */
package com.lormerio.mobile.feature.player

sealed interface PlaybackFailure {
    data class HttpStatus(val statusCode: Int) : PlaybackFailure

    data object NetworkTimeout : PlaybackFailure

    data object NetworkConnection : PlaybackFailure

    data object Drm : PlaybackFailure

    data object BehindLiveWindow : PlaybackFailure

    data object Decoder : PlaybackFailure

    data object SourceFormat : PlaybackFailure

    data object Unknown : PlaybackFailure
}
