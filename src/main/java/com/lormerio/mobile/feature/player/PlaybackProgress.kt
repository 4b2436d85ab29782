/*
 * Holds a saved playback position for a key, with optional duration and completion time, and
 * rejects blank keys or negative values at construction.
 */
package com.lormerio.mobile.feature.player

data class PlaybackProgress(
    val key: String,
    val positionMs: Long,
    val durationMs: Long?,
    val updatedAtEpochMs: Long,
    val completedAtEpochMs: Long? = null,
) {
    init {
        require(key.isNotBlank()) { "Progress key cannot be blank" }
        require(positionMs >= 0) { "Progress position cannot be negative" }
        require(durationMs == null || durationMs >= 0) { "Progress duration cannot be negative" }
        require(updatedAtEpochMs >= 0) { "Progress timestamp cannot be negative" }
        require(completedAtEpochMs == null || completedAtEpochMs >= 0) {
            "Completion timestamp cannot be negative"
        }
    }

    /**
     * Hides every field so the key and positions never appear in printed or logged output.
     */
    override fun toString(): String = "PlaybackProgress(<protected>)"
}
