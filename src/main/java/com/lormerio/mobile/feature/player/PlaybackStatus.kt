/*
 * States a player can report, from preparing through retrying and error to released.
 */
package com.lormerio.mobile.feature.player

enum class PlaybackStatus {
    PREPARING,
    BUFFERING,
    READY,
    ENDED,
    WAITING_FOR_NETWORK,
    RETRYING,
    ERROR,
    RELEASED,
}
