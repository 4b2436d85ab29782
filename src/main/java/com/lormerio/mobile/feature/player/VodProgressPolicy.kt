/*
 * Maps a VOD playback position to a progress-store action and picks where to resume. Non-Vod modes
 * are ignored. Positions under the minimum remove the entry, near-end positions mark it complete,
 * and other positions are saved. Restoring skips entries that are completed, too early or near the
 * end.
 */
package com.lormerio.mobile.feature.player

import kotlin.ranges.coerceAtMost

class VodProgressPolicy(
  private val minimumResumePositionMs: Long = 5_000L,
  private val completionRemainingMs: Long = 30_000L,
  private val completionFraction: Double = 0.92,
) {
  init {
    require(minimumResumePositionMs >= 0L)
    require(completionRemainingMs >= 0L)
    require(completionFraction in 0.0..1.0)
  }

  fun mutationFor(
    mode: PlaybackMode,
    positionMs: Long,
    durationMs: Long?,
    nowEpochMs: Long,
  ): ProgressMutation {
    if (mode !is PlaybackMode.Vod) return ProgressMutation.Ignore
    // A negative position, clock or duration is treated as bad input, so the stored entry is left
    // unchanged.
    if (positionMs < 0L || nowEpochMs < 0L || durationMs?.let { it < 0L } == true) {
      return ProgressMutation.Ignore
    }
    if (positionMs < minimumResumePositionMs) return ProgressMutation.Remove(mode.progressKey)

    return if (isAtEnd(positionMs, durationMs)) {
      ProgressMutation.Complete(
        PlaybackProgress(
          key = mode.progressKey,
          positionMs = positionMs,
          durationMs = durationMs,
          updatedAtEpochMs = nowEpochMs,
          completedAtEpochMs = nowEpochMs,
        ),
      )
    } else {
      ProgressMutation.Save(
        PlaybackProgress(
          key = mode.progressKey,
          positionMs = positionMs,
          durationMs = durationMs,
          updatedAtEpochMs = nowEpochMs,
        ),
      )
    }
  }

  fun restorePositionMs(
    mode: PlaybackMode,
    stored: PlaybackProgress?,
    knownDurationMs: Long? = null,
  ): Long? {
    if (mode !is PlaybackMode.Vod || stored == null || stored.key != mode.progressKey) return null
    // A positive known duration wins over the stored one; a zero or negative duration counts as
    // unknown.
    val duration = knownDurationMs?.takeIf { it > 0L } ?: stored.durationMs?.takeIf { it > 0L }
    if (stored.completedAtEpochMs != null) return null
    if (stored.positionMs < minimumResumePositionMs || isAtEnd(stored.positionMs, duration)) return null
    return duration?.let { stored.positionMs.coerceAtMost(it) } ?: stored.positionMs
  }

  private fun isAtEnd(
    positionMs: Long,
    durationMs: Long?,
  ): Boolean {
    // Without a positive duration, no position counts as the end.
    val duration = durationMs?.takeIf { it > 0L } ?: return false
    val boundedPosition = positionMs.coerceAtMost(duration)
    val remaining = duration - boundedPosition
    val fraction = boundedPosition.toDouble() / duration.toDouble()
    // With the defaults, 560s into a 600s video leaves 40s, but 93% is played, so it counts as
    // finished.
    return remaining <= completionRemainingMs || fraction >= completionFraction
  }
}
