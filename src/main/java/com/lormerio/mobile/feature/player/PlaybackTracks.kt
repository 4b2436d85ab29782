/*
 * Holds the available tracks split by kind; every list defaults to empty, and a separate flag
 * records whether subtitles are disabled.
 */
package com.lormerio.mobile.feature.player

data class PlaybackTracks(
    val audio: List<PlaybackTrack> = emptyList(),
    val subtitles: List<PlaybackTrack> = emptyList(),
    val videoQualities: List<PlaybackTrack> = emptyList(),
    val subtitlesDisabled: Boolean = false,
)
