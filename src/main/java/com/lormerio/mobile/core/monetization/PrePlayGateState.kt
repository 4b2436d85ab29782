/*
 * States one playback intent moves through, each carrying its id: Prompt becomes InFlight, then
 * Authorized or HouseFallback, which later becomes Authorized; Bypassed is set only at begin.
 */
package com.lormerio.mobile.core.monetization

sealed interface PrePlayGateState {
    val playbackIntentId: String

    data class Bypassed(override val playbackIntentId: String) : PrePlayGateState
    data class Prompt(
        override val playbackIntentId: String,
        val mediaKind: PrePlayMediaKind,
        val cta: String,
        val premiumAction: String = "Ver planes",
    ) : PrePlayGateState
    data class InFlight(override val playbackIntentId: String) : PrePlayGateState
    data class HouseFallback(
        override val playbackIntentId: String,
        val maximumDurationMs: Long = 3_000,
    ) : PrePlayGateState
    data class Authorized(override val playbackIntentId: String) : PrePlayGateState
}
