/*
 * Contract for loading, saving and removing PlaybackProgress records by key.
 */
package com.lormerio.mobile.feature.player

interface PlaybackProgressStore {
    fun load(key: String): PlaybackProgress?
    fun save(progress: PlaybackProgress)
    fun remove(key: String)
}
