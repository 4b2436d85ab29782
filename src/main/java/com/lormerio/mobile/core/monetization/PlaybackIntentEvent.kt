/*
 * Lists the playback actions that PlaybackIntentGate sorts into new viewing intents, which need a
 * new gate, and continuations, which do not.
 */
package com.lormerio.mobile.core.monetization

enum class PlaybackIntentEvent {
    SELECT_LIVE_CHANNEL,
    REQUEST_LIVE_FULLSCREEN,
    SELECT_MOVIE,
    SELECT_SERIES_EPISODE,
    CONFIRM_NEXT_EPISODE,
    RETRY_SAME_PLAYBACK,
    RECONNECT_SAME_PLAYBACK,
    BUFFER_RECOVERY,
    BACKGROUND_RETURN,
    PIP_RETURN,
    ORIENTATION_CHANGE,
    PAUSE_RESUME,
    SEEK,
    CHANGE_OUTPUT_ROUTE,
}
