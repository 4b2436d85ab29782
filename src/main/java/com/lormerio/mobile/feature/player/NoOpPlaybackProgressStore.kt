/*
 * Progress store that persists nothing: loads always miss, and saves and removals are ignored.
 */
package com.lormerio.mobile.feature.player

internal object NoOpPlaybackProgressStore : PlaybackProgressStore {
    override fun load(key: String): PlaybackProgress? = null
    override fun save(progress: PlaybackProgress) = Unit
    override fun remove(key: String) = Unit
}
