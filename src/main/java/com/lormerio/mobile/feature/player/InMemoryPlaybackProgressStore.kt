/*
 * Keeps playback progress per key in memory, with every call synchronized on the instance.
 */
package com.lormerio.mobile.feature.player

import java.util.LinkedHashMap

internal class InMemoryPlaybackProgressStore : PlaybackProgressStore {
    private val records = LinkedHashMap<String, PlaybackProgress>()

    @Synchronized
    override fun load(key: String): PlaybackProgress? = records[key]

    @Synchronized
    override fun save(progress: PlaybackProgress) {
        val existing = records[progress.key]
        // Older updates are ignored, so a save stamped 100 arriving after one stamped 200 keeps
        // the 200 record, while equal stamps overwrite.
        if (existing == null || progress.updatedAtEpochMs >= existing.updatedAtEpochMs) {
            records[progress.key] = progress
        }
    }

    @Synchronized
    override fun remove(key: String) {
        records.remove(key)
    }
}
