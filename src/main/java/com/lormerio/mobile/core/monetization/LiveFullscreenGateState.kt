/*
 * Lists the gate's per-session states: a prompt with its two button labels, an ad in flight,
 * authorized, bypassed for premium users, and a house fallback carrying a duration cap.
 */
package com.lormerio.mobile.core.monetization

sealed interface LiveFullscreenGateState {
    val sessionId: String
    data class Prompt(override val sessionId: String, val primaryAction: String = "Ver anuncio y abrir pantalla completa", val premiumAction: String = "Ver planes") : LiveFullscreenGateState
    data class InFlight(override val sessionId: String) : LiveFullscreenGateState
    data class Authorized(override val sessionId: String) : LiveFullscreenGateState
    data class Bypassed(override val sessionId: String) : LiveFullscreenGateState
    data class HouseFallback(override val sessionId: String, val maximumDurationMs: Long = 3000L) : LiveFullscreenGateState
}
