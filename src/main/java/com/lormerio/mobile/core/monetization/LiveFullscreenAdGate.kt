/*
 * Gates entry to live fullscreen playback for one session at a time. begin grants a bypass to
 * premium entitlements and a prompt to everyone else. confirm turns that prompt into an ad request
 * whose outcome gives either authorization or a house fallback, and finishHouseFallback then
 * authorizes. The state, the active session id and the fullscreen-exit time are shared by all
 * calls and guarded by this instance's monitor. The ad runs outside the lock, so a begin or
 * endSession made meanwhile takes precedence.
 */
package com.lormerio.mobile.core.monetization

class LiveFullscreenAdGate(
    private val provider: SimulatedPrePlayAdProvider = UnavailableSimulatedAdProvider,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    private var activeSessionId: String? = null
    private var state: LiveFullscreenGateState? = null
    // Set when the guide overlay appears during authorization; null means no grace timer is
    // running.
    private var leftFullscreenAtEpochMs: Long? = null

    @Synchronized
    fun begin(
        entitlement: EntitlementState,
        sessionId: String,
        premiumAction: String = "Ver planes",
    ): LiveFullscreenGateState {
        requireSafeId(sessionId)
        val existing = state
        if (activeSessionId == sessionId && existing is LiveFullscreenGateState.Authorized) {
            // An authorization survives leaving fullscreen for up to two minutes.
            val graceMs = 120_000L
            // Example: left at 1,000 ms and begun again at 121,500 ms gives 120,500 > 120,000, so
            // the grace has expired and the user is gated again; a null exit time never expires.
            val graceExpired = leftFullscreenAtEpochMs?.let {
                nowMillis() - it > graceMs
            } == true
            if (!graceExpired) return existing
        }
        activeSessionId = sessionId
        leftFullscreenAtEpochMs = null
        val next = if (entitlement.hasPremiumFeatures) {
            LiveFullscreenGateState.Bypassed(sessionId)
        } else {
            LiveFullscreenGateState.Prompt(sessionId, premiumAction = premiumAction)
        }
        state = next
        return next
    }

    suspend fun confirm(sessionId: String): LiveFullscreenGateState {
        // Only a Prompt for this session moves to InFlight, so a repeated confirm requests no
        // second ad.
        val shouldRequest = synchronized(this) {
            val current = state
            if (current !is LiveFullscreenGateState.Prompt || current.sessionId != sessionId) false
            else { state = LiveFullscreenGateState.InFlight(sessionId); true }
        }
        if (!shouldRequest) {
            // Reports the current state for this session, or throws when there is none or it
            // belongs to another session.
            return synchronized(this) { state?.takeIf { it.sessionId == sessionId } ?: throw IllegalArgumentException("Unknown live session") }
        }
        // Any throwable from the provider counts as FAILED and leads to the house fallback.
        val outcome = runCatching { provider.show(sessionId) }.getOrElse { SimulatedAdOutcome.FAILED }
        val next = if (outcome == SimulatedAdOutcome.COMPLETED) {
            LiveFullscreenGateState.Authorized(sessionId)
        } else LiveFullscreenGateState.HouseFallback(sessionId)
        // Applied only while this confirm's InFlight is still the state: a begin during the ad
        // replaced it, and the later session keeps its own state.
        synchronized(this) {
            val current = state
            if (current is LiveFullscreenGateState.InFlight && current.sessionId == sessionId) state = next
        }
        // The outcome is returned even when a newer state kept it from being stored.
        return next
    }

    @Synchronized
    fun finishHouseFallback(sessionId: String): LiveFullscreenGateState.Authorized {
        val current = state
        // Only a HouseFallback for this same session can be promoted to Authorized.
        require(current is LiveFullscreenGateState.HouseFallback && current.sessionId == sessionId)
        val authorized = LiveFullscreenGateState.Authorized(sessionId)
        state = authorized
        return authorized
    }

    @Synchronized
    fun onGuideOverlayShown() {
        if (state is LiveFullscreenGateState.Authorized) {
            // Only an authorized session starts the grace timer; other states are left untouched.
            leftFullscreenAtEpochMs = nowMillis()
        }
    }

    @Synchronized
    fun onChannelChanged(sessionId: String) {
        // Changing channels inside the same fullscreen session is covered by the user's
        // original authorization. A different session cannot be passed accidentally.
        require(activeSessionId == sessionId)
    }

    @Synchronized
    fun endSession() {
        activeSessionId = null
        state = null
        leftFullscreenAtEpochMs = null
    }

    @Synchronized fun snapshot(): LiveFullscreenGateState? = state

    private fun requireSafeId(value: String) {
        // Ids must be 8 to 80 characters of Unicode letters, digits, '-' or '_'.
        require(value.length in 8..80 && value.all { it.isLetterOrDigit() || it == '-' || it == '_' })
    }
}
