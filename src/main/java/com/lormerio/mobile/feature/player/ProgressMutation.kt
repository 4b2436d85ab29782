/*
 * Closed set of outcomes for saved playback progress: ignore it, remove one key, save it or mark
 * it complete.
 */
package com.lormerio.mobile.feature.player

sealed interface ProgressMutation {
    data object Ignore : ProgressMutation

    data class Remove(val key: String) : ProgressMutation

    data class Save(val progress: PlaybackProgress) : ProgressMutation

    data class Complete(val progress: PlaybackProgress) : ProgressMutation
}
