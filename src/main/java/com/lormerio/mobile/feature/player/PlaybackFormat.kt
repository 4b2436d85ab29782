/*
 * Playback container or codec kinds, each paired with its MIME type.
 */
package com.lormerio.mobile.feature.player

enum class PlaybackFormat(val mimeType: String) {
    HLS("application/x-mpegURL"),
    MPEG_TS("video/mp2t"),
    MP4("video/mp4"),
    HEVC("video/hevc"),
}
