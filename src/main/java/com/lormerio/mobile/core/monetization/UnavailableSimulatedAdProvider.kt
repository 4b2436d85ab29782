/*
 * Ad provider that reports UNAVAILABLE for every playback intent id.
 */
package com.lormerio.mobile.core.monetization

object UnavailableSimulatedAdProvider : SimulatedPrePlayAdProvider {
    override suspend fun show(playbackIntentId: String): SimulatedAdOutcome = SimulatedAdOutcome.UNAVAILABLE
}
