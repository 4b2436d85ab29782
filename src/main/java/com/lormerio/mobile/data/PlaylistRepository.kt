/*
 * Keeps playlist profiles in a store and their loaded catalogs in memory, publishing both as state
 * flows. Profile changes run under one mutex, so each write starts from the latest list, writes it
 * to the store through persistProfiles and only then updates the flow. Catalog loads call the
 * provider outside the lock and take the lock only to cache the result, so a slow load does not
 * hold up other changes. Deleting a profile also drops its cached catalog.
 */
package com.lormerio.mobile.data

import com.lormerio.mobile.core.model.Catalog
import com.lormerio.mobile.core.model.PlaylistProfile
import com.lormerio.mobile.core.network.CatalogProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Serializes profile mutations and exposes immutable cached content. */
class PlaylistRepository(
    private val store: PlaylistProfileStore,
    private val provider: CatalogProvider,
) : ProfileRepository, CatalogRepository {
    private val mutation = Mutex()
    /**
     * The stored list is checked once at construction: more than 12 profiles or a repeated id
     * throws STORE_REJECTED, and the repository is not built.
     */
    private val mutableProfiles = MutableStateFlow(validInitialProfiles(store.readAll()))
    private val mutableCatalogs = MutableStateFlow<Map<String, Catalog>>(emptyMap())

    override val profiles: StateFlow<List<PlaylistProfile>> = mutableProfiles.asStateFlow()
    override val catalogs: StateFlow<Map<String, Catalog>> = mutableCatalogs.asStateFlow()

    override fun profile(id: String): PlaylistProfile? =
        mutableProfiles.value.firstOrNull { it.id == id }

    override fun cached(profileId: String): Catalog? = mutableCatalogs.value[profileId]

    override suspend fun save(profile: PlaylistProfile) {
        mutation.withLock {
            val current = mutableProfiles.value
            val index = current.indexOfFirst { it.id == profile.id }
            val updated = if (index >= 0) {
                current.toMutableList().apply { set(index, profile) }
            } else {
                // The limit only stops new ids. With 12 profiles, saving an existing id still
                // replaces it, while a thirteenth id throws.
                if (current.size >= MAXIMUM_PROFILES) {
                    throw RepositoryException(RepositoryFailure.PROFILE_LIMIT_REACHED)
                }
                current + profile
            }
            persistProfiles(updated)
        }
    }

    override suspend fun addAndLoad(profile: PlaylistProfile): Catalog {
        // The provider runs before the lock, so a failed load leaves both the store and the cache
        // untouched. The limit is checked only after the load returns.
        val catalog = provider.load(profile)
        mutation.withLock {
            val current = mutableProfiles.value
            val index = current.indexOfFirst { it.id == profile.id }
            val updated = if (index >= 0) {
                current.toMutableList().apply { set(index, profile) }
            } else {
                if (current.size >= MAXIMUM_PROFILES) {
                    throw RepositoryException(RepositoryFailure.PROFILE_LIMIT_REACHED)
                }
                current + profile
            }
            persistProfiles(updated)
            mutableCatalogs.value = mutableCatalogs.value + (profile.id to catalog)
        }
        return catalog
    }

    override suspend fun load(profileId: String): Catalog {
        val profile = profile(profileId)
            ?: throw RepositoryException(RepositoryFailure.PROFILE_NOT_FOUND)
        return load(profile)
    }

    suspend fun load(profile: PlaylistProfile): Catalog {
        val catalog = provider.load(profile)
        // A profile deleted while it loaded is not cached again.
        mutation.withLock { if (profile(profile.id) != null) mutableCatalogs.value = mutableCatalogs.value + (profile.id to catalog) }
        return catalog
    }

    override suspend fun refresh(profileId: String): Catalog = load(profileId)

    override suspend fun delete(id: String): Boolean = mutation.withLock {
        val current = mutableProfiles.value
        if (current.none { it.id == id }) {
            false
        } else {
            val updated = current.filterNot { it.id == id }
            persistProfiles(updated)
            // The catalog is removed only after the store accepts the new list. A store failure
            // throws before this line and leaves the cache as it was.
            mutableCatalogs.value = mutableCatalogs.value - id
            true
        }
    }

    private fun persistProfiles(updated: List<PlaylistProfile>) {
        try {
            if (updated.isEmpty()) {
                store.clear()
            } else {
                store.replaceAll(updated)
            }
        } catch (error: RuntimeException) {
            throw RepositoryException(RepositoryFailure.STORE_REJECTED)
        }
        mutableProfiles.value = updated
    }

    private companion object {
        const val MAXIMUM_PROFILES: Int = 12

        fun validInitialProfiles(supplied: List<PlaylistProfile>): List<PlaylistProfile> {
            return if (
                supplied.size <= MAXIMUM_PROFILES &&
                supplied.map { it.id }.distinct().size == supplied.size
            ) {
                supplied.toList()
            } else {
                throw RepositoryException(RepositoryFailure.STORE_REJECTED)
            }
        }
    }
}
