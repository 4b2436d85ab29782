/*
 * One selectable track, with nullable language, bitrate, width and height alongside its selection
 * and support flags.
 */
package com.lormerio.mobile.feature.player

data class PlaybackTrack(
    val id: PlaybackTrackId,
    val label: String,
    val language: String?,
    val selected: Boolean,
    val supported: Boolean,
    val bitrate: Int?,
    val width: Int?,
    val height: Int?,
)
