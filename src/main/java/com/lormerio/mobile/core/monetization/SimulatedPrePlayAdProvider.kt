/*
 * Shows an ad for a playback intent id and returns its outcome.
 */
package com.lormerio.mobile.core.monetization

interface SimulatedPrePlayAdProvider {
    suspend fun show(playbackIntentId: String): SimulatedAdOutcome
}
