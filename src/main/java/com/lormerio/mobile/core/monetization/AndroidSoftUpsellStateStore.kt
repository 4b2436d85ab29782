/*
 * Persists the soft upsell session count and last-shown time in app-private SharedPreferences, so
 * both survive restarts, unlike the in-memory store.
 */
package com.lormerio.mobile.core.monetization

import android.content.Context
import kotlin.ranges.coerceAtLeast

class AndroidSoftUpsellStateStore(context: Context) : SoftUpsellStateStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        "lormerio.soft.upsell.v2",
        Context.MODE_PRIVATE,
    )

    override fun startSession(): Int {
        // Int.MAX_VALUE plus one wraps to a negative number, and coercing to 1 keeps the count
        // positive.
        val next = (preferences.getInt("session_count", 0) + 1).coerceAtLeast(1)
        // commit writes synchronously, so a failed write throws IllegalStateException before the
        // new count is returned.
        check(preferences.edit().putInt("session_count", next).commit())
        return next
    }

    /**
     * -1 marks that no time is stored, so any negative value reads back as null.
     */
    override fun lastShownAtEpochMs(): Long? = preferences.getLong("last_shown_at", -1L).takeIf { it >= 0L }

    override fun recordShown(atEpochMs: Long) {
        check(preferences.edit().putLong("last_shown_at", atEpochMs).commit())
    }
}
