/*
 * Identifies a track by group index and track index, together with its kind.
 */
package com.lormerio.mobile.feature.player

data class PlaybackTrackId(
    internal val groupIndex: Int,
    internal val trackIndex: Int,
    val kind: PlaybackTrackKind,
)
