/*
 * Keeps the soft upsell session count and last-shown time in fields that start from the
 * constructor values and are lost with the instance.
 */
package com.lormerio.mobile.core.monetization

class InMemorySoftUpsellStateStore(
    private var sessions: Int = 0,
    private var lastShown: Long? = null,
) : SoftUpsellStateStore {
    override fun startSession(): Int {
        sessions += 1
        return sessions
    }

    override fun lastShownAtEpochMs(): Long? = lastShown

    override fun recordShown(atEpochMs: Long) {
        lastShown = atEpochMs
    }
}
