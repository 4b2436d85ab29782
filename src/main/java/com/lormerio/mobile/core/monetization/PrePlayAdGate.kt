/*
 * Decides, per playback intent, whether playback needs a pre-roll ad first, and records each
 * intent's state in a map guarded by the instance monitor. begin sets premium users to Bypassed
 * and everyone else to Prompt. confirm claims a Prompt as InFlight, shows the ad, then stores
 * Authorized or HouseFallback. finishHouseFallback turns that fallback into Authorized. Only the
 * newest 32 intents are kept.
 */
package com.lormerio.mobile.core.monetization

import java.util.LinkedHashMap
import java.util.UUID

class PrePlayAdGate(
    private val provider: SimulatedPrePlayAdProvider = UnavailableSimulatedAdProvider,
    private val newIntentId: () -> String = { UUID.randomUUID().toString() },
) {
    private val states = LinkedHashMap<String, PrePlayGateState>()

    @Synchronized
    fun begin(
        entitlement: EntitlementState,
        kind: PrePlayMediaKind,
        isExplicitNextEpisode: Boolean,
        existingIntentId: String? = null,
        premiumAction: String = "Ver planes",
    ): PrePlayGateState {
        // Only generated ids go through requireSafeId; a caller-supplied id is used as given.
        val id = existingIntentId ?: newIntentId().also(::requireSafeId)
        val existing = states[id]
        // A repeated begin for a known id returns the stored state unchanged, even if the
        // entitlement passed in now differs.
        if (existing != null) return existing
        val initial = if (entitlement.hasPremiumFeatures) {
            PrePlayGateState.Bypassed(id)
        } else {
            PrePlayGateState.Prompt(id, kind, "Ver anuncio y reproducir", premiumAction)
        }
        putBounded(id, initial)
        return initial
    }

    suspend fun confirm(playbackIntentId: String): PrePlayGateState {
        // Claiming the Prompt under the lock means only one concurrent confirm per id shows the
        // ad; the others see InFlight and return it.
        val shouldShow = synchronized(this) {
            val current = states[playbackIntentId]
            if (current is PrePlayGateState.Prompt) {
                states[playbackIntentId] = PrePlayGateState.InFlight(playbackIntentId)
                true
            } else {
                false
            }
        }
        // Any non-Prompt state is returned as is; an id never begun, or already evicted, throws.
        if (!shouldShow) {
            return synchronized(this) {
                states[playbackIntentId] ?: throw IllegalArgumentException("Unknown playback intent")
            }
        }
        // The ad is shown outside the lock so other intents are not blocked meanwhile; any thrown
        // exception is treated as FAILED.
        val outcome = runCatching { provider.show(playbackIntentId) }.getOrDefault(SimulatedAdOutcome.FAILED)
        return synchronized(this) {
            // Every outcome other than COMPLETED leads to the house fallback.
            val next = if (outcome == SimulatedAdOutcome.COMPLETED) {
                PrePlayGateState.Authorized(playbackIntentId)
            } else {
                PrePlayGateState.HouseFallback(playbackIntentId)
            }
            states[playbackIntentId] = next
            next
        }
    }

    @Synchronized
    fun finishHouseFallback(playbackIntentId: String): PrePlayGateState.Authorized {
        // Only a HouseFallback may be finished; any other state, or a missing one, makes require
        // throw.
        require(states[playbackIntentId] is PrePlayGateState.HouseFallback)
        return PrePlayGateState.Authorized(playbackIntentId).also { states[playbackIntentId] = it }
    }

    @Synchronized
    fun state(playbackIntentId: String): PrePlayGateState? = states[playbackIntentId]

    // Drops the oldest intents once more than MAX_RECENT_INTENTS are tracked.
    private fun putBounded(id: String, state: PrePlayGateState) {
        states[id] = state
        // Updating an existing key keeps its insertion position, so keys.first() is the
        // earliest-begun intent; e.g. the 33rd begin evicts the first.
        while (states.size > MAX_RECENT_INTENTS) {
            states.remove(states.keys.first())
        }
    }

    private fun requireSafeId(value: String) {
        // A random UUID string, 36 characters of hex digits and hyphens, passes this check.
        require(value.length in 8..80 && value.all { it.isLetterOrDigit() || it == '-' || it == '_' })
    }

    private companion object {
        const val MAX_RECENT_INTENTS = 32
    }
}
