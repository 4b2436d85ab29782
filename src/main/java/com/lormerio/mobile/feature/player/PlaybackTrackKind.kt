/*
 * The three kinds of track that a PlaybackTrackId can carry.
 */
package com.lormerio.mobile.feature.player

enum class PlaybackTrackKind {
    AUDIO,
    SUBTITLE,
    VIDEO_QUALITY,
}
