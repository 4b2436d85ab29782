package com.lormerio.mobile.data

import com.lormerio.mobile.core.model.PlaylistProfile
import kotlinx.coroutines.flow.StateFlow

/** Owns the current profile collection and resets cached catalogs only when deletion succeeds. */
interface ProfileRepository {
    /** Immutable profile values. */
    val profiles: StateFlow<List<PlaylistProfile>>

    fun profile(id: String): PlaylistProfile?
    suspend fun save(profile: PlaylistProfile)
    /**
     * False when no profile has the id; nothing is written then.
     */
    suspend fun delete(id: String): Boolean
}
