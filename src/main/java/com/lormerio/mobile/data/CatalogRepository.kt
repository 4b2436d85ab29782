package com.lormerio.mobile.data

import com.lormerio.mobile.core.model.Catalog
import com.lormerio.mobile.core.model.PlaylistProfile
import kotlinx.coroutines.flow.StateFlow

/** Holds and refreshes source data without mutating the profile collection. */
interface CatalogRepository {
    /** Immutable cached content keyed by profile identifier. */
    val catalogs: StateFlow<Map<String, Catalog>>

    /**
     * Null when no catalog is cached for the identifier.
     */
    fun cached(profileId: String): Catalog?
    suspend fun load(profileId: String): Catalog
    suspend fun refresh(profileId: String): Catalog

    /** Atomically persists a profile and caches its catalog only after provider load succeeds. */
    suspend fun addAndLoad(profile: PlaylistProfile): Catalog
}
