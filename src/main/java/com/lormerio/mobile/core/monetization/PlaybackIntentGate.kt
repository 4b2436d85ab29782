/*
 * Four events start a new gate; retries, reconnects, seeks, returns and the other continuations do
 * not.
 */
package com.lormerio.mobile.core.monetization

object PlaybackIntentGate {
    fun requiresNewGate(event: PlaybackIntentEvent): Boolean = event in setOf(
        PlaybackIntentEvent.REQUEST_LIVE_FULLSCREEN,
        PlaybackIntentEvent.SELECT_MOVIE,
        PlaybackIntentEvent.SELECT_SERIES_EPISODE,
        PlaybackIntentEvent.CONFIRM_NEXT_EPISODE,
    )
}
