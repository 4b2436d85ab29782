/*
 * Immutable snapshot of player state for the UI; the defaults describe a preparing player with no
 * position, buffer or tracks.
 */
package com.lormerio.mobile.feature.player

data class PlaybackUiState(
    val status: PlaybackStatus = PlaybackStatus.PREPARING,
    val isPlaying: Boolean = false,
    val playWhenReady: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long? = null,
    val bufferedPositionMs: Long = 0,
    val bufferedAheadMs: Long = 0,
    val bufferedFraction: Float = 0f,
    val isLive: Boolean = false,
    val isSeekable: Boolean = false,
    val tracks: PlaybackTracks = PlaybackTracks(),
    val retryNumber: Int? = null,
    val errorMessage: String? = null,
)
