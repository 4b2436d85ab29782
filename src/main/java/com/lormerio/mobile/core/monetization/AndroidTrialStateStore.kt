/*
 * Reads and writes the local TrialRecord as four keys in app-private SharedPreferences, saving
 * every field in a single synchronous commit.
 */
package com.lormerio.mobile.core.monetization

import android.content.Context

class AndroidTrialStateStore(context: Context) : TrialStateStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        "lormerio.monetization.local",
        Context.MODE_PRIVATE,
    )

    /**
     * Missing keys read as unclaimed, with no start time, no product and no verified preview, and
     * a stored negative start time reads as null.
     */
    override fun read(): TrialRecord = TrialRecord(
        claimed = preferences.getBoolean("trial_claimed", false),
        startedAtEpochMs = preferences.getLong("trial_started_at", -1L).takeIf { it >= 0L },
        product = preferences.getString("trial_product_v2", null),
        verifiedAccountPreview = preferences.getBoolean("trial_verified_preview_v2", false),
    )

    override fun write(record: TrialRecord) {
        val editor = preferences.edit().putBoolean("trial_claimed", record.claimed)
        // A null field removes its key, so an earlier value cannot be read back later.
        record.startedAtEpochMs?.let { editor.putLong("trial_started_at", it) } ?: editor.remove("trial_started_at")
        record.product?.let { editor.putString("trial_product_v2", it) } ?: editor.remove("trial_product_v2")
        editor.putBoolean("trial_verified_preview_v2", record.verifiedAccountPreview)
        // A failed commit throws IllegalStateException, which passes the failed save on to the
        // caller.
        check(editor.commit()) { "Local trial state write failed" }
    }
}
