/*
 * Storage the controller uses for session numbering and the last-shown time.
 */
package com.lormerio.mobile.core.monetization

interface SoftUpsellStateStore {
    fun startSession(): Int
    fun lastShownAtEpochMs(): Long?
    fun recordShown(atEpochMs: Long)
}
