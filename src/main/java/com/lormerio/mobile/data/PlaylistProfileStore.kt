/*
 * Persists profiles as one whole list, read, replaced or cleared together.
 */
package com.lormerio.mobile.data

import com.lormerio.mobile.core.model.PlaylistProfile

/** Persists playlist profiles. */
interface PlaylistProfileStore {
    fun readAll(): List<PlaylistProfile>

    fun replaceAll(profiles: List<PlaylistProfile>)

    fun clear()
}
