/*
 * Tracks navigation activity in the current session and passes a snapshot of it to
 * SoftUpsellPolicy to decide on a soft upsell. The counters live only in memory, while the store
 * supplies the session number and keeps the last-shown time. Callers add seconds and actions,
 * check shouldShow, then call recordShown, which resets the counters and saves the time.
 */
package com.lormerio.mobile.core.monetization

class SoftUpsellController(
    private val store: SoftUpsellStateStore,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * startSession runs once per instance, at construction, so each controller counts as a new
     * session.
     */
    private val sessionNumber = store.startSession()
    private var activeNavigationSeconds = 0L
    private var navigationActions = 0
    private var shownThisSession = 0

    @Synchronized
    fun addActiveNavigationSeconds(seconds: Long) {
        require(seconds >= 0)
        // El contador satura en lugar de desbordarse.
        activeNavigationSeconds =
            (activeNavigationSeconds + seconds).coerceAtMost(86_400L)
    }

    @Synchronized
    fun recordNavigationAction() {
        navigationActions = (navigationActions + 1).coerceAtMost(10_000)
    }

    @Synchronized
    fun shouldShow(entitlement: EntitlementState, context: SoftUpsellContext): Boolean =
        SoftUpsellPolicy.shouldShow(snapshot(), entitlement, context, nowMillis())

    @Synchronized
    fun recordShown() {
        val now = nowMillis()
        shownThisSession += 1
        // Resetting means another show would need a fresh 240 seconds and 6 actions, though
        // shownThisSession already blocks a second show this session.
        activeNavigationSeconds = 0
        navigationActions = 0
        store.recordShown(now)
    }

    @Synchronized
    fun snapshot() = SoftUpsellSnapshot(
        sessionNumber = sessionNumber,
        activeNavigationSeconds = activeNavigationSeconds,
        navigationActions = navigationActions,
        shownThisSession = shownThisSession,
        lastShownAtEpochMs = store.lastShownAtEpochMs(),
    )
}
