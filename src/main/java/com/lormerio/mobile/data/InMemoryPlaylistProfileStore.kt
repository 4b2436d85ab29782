/*
 * Keeps profiles in memory only, copying lists on the way in and out so callers never share the
 * stored list; every read and write locks the store instance.
 */
package com.lormerio.mobile.data

import com.lormerio.mobile.core.model.PlaylistProfile

/** Thread-safe volatile profile store. */
class InMemoryPlaylistProfileStore(
    initialProfiles: List<PlaylistProfile> = emptyList(),
) : PlaylistProfileStore {
    private var values: List<PlaylistProfile> = initialProfiles.toList()

    @Synchronized
    override fun readAll(): List<PlaylistProfile> = values.toList()

    @Synchronized
    override fun replaceAll(profiles: List<PlaylistProfile>) {
        values = profiles.toList()
    }

    @Synchronized
    override fun clear() {
        values = emptyList()
    }

    override fun toString(): String = "<volatile-profile-store>"
}
