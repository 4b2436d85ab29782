/*
 * Holds the library snapshot in memory and writes each change through to a persistence backend.
 * Every public method runs under a single lock. Most methods first check their list, viewer and
 * reference arguments with require, then read the current snapshot or build a changed one. Nearly
 * all writes go through persist, which saves the new snapshot before making it current. clear is
 * the exception: it wipes the backend directly.
 */
package com.lormerio.mobile.core.library

class DefaultLocalLibraryStore(private val persistence: LocalLibraryPersistence) : LocalLibraryStore {
    /**
     * Guards current, so each read or read-modify-write sees one consistent snapshot.
     */
    private val lock = Any()
    /**
     * Read once at construction; a null load starts from EMPTY. replace() applies the same
     * normalize step, so both entry paths shape data alike.
     */
    private var current = (persistence.load() ?: LocalLibrarySnapshot.EMPTY).normalize()

    override fun snapshot(): LocalLibrarySnapshot = synchronized(lock) { current.detachedCopy() }

    override fun favorites(listId: String, viewerId: String): List<LocalFavoriteRecord> = synchronized(lock) {
        requireValidScope(listId, viewerId)
        // A missing list yields an empty result, and toList gives the caller its own list.
        current.list(listId, viewerId)?.favorites?.toList().orEmpty()
    }

    override fun isFavorite(listId: String, kind: FavoriteMediaKind, ref: String, viewerId: String): Boolean =
        synchronized(lock) {
            requireValidScope(listId, viewerId)
            requireValidReference(ref)
            val key = favoriteKey(kind, ref)
            // The == true turns a missing list (null) into false.
            current.list(listId, viewerId)?.favorites?.any { it.identityKey() == key } == true
        }

    override fun saveFavorite(
        listId: String,
        favorite: LocalFavoriteRecord,
        viewerId: String,
    ): FavoriteSaveResult = synchronized(lock) {
        requireValidScope(listId, viewerId)
        val library = current.list(listId, viewerId)
        val existingFavorites = library?.favorites.orEmpty()
        val key = favorite.identityKey()
        // An index of -1 means no favorite with this identity exists yet.
        val existing = existingFavorites.indexOfFirst { it.identityKey() == key }
        // New favorites are refused once a list holds 200 entries; updates are always allowed.
        if (existing < 0 && existingFavorites.size >= LocalLibraryLimits.MAX_FAVORITES_PER_LIST) {
            return FavoriteSaveResult.LIMIT_REACHED
        }
        // An update overwrites the matching slot; either way the list is then re-sorted with
        // favoriteComparator, so the final order comes only from the comparator.
        val favorites = if (existing >= 0) {
            existingFavorites.toMutableList().also { it[existing] = favorite }
        } else {
            existingFavorites + favorite
        }
        // The rebuilt list keeps the existing watch progress unchanged.
        persist(
            current.replacingList(
                LocalLibraryList(
                    listId,
                    viewerId,
                    favorites.sortedWith(favoriteComparator),
                    library?.watchProgress.orEmpty(),
                ),
            ),
        )
        if (existing >= 0) FavoriteSaveResult.UPDATED else FavoriteSaveResult.ADDED
    }

    override fun removeFavorite(
        listId: String,
        kind: FavoriteMediaKind,
        ref: String,
        viewerId: String,
    ): Boolean = synchronized(lock) {
        requireValidScope(listId, viewerId)
        requireValidReference(ref)
        // With no list for this scope, nothing is persisted and false is returned.
        val library = current.list(listId, viewerId) ?: return false
        val key = favoriteKey(kind, ref)
        val favorites = library.favorites.filterNot { it.identityKey() == key }
        // Equal sizes mean nothing matched, so storage is left untouched.
        if (favorites.size == library.favorites.size) return false
        persist(current.replacingOrRemovingList(library.copy(favorites = favorites)))
        true
    }

    override fun watchProgress(listId: String, viewerId: String): List<LocalVodProgressRecord> =
        synchronized(lock) {
            requireValidScope(listId, viewerId)
            current.list(listId, viewerId)?.watchProgress?.toList().orEmpty()
        }

    override fun vodProgress(
        listId: String,
        kind: VodMediaKind,
        ref: String,
        viewerId: String,
    ): LocalVodProgressRecord? = synchronized(lock) {
        requireValidScope(listId, viewerId)
        requireValidReference(ref)
        val key = progressKey(kind, ref)
        current.list(listId, viewerId)?.watchProgress?.firstOrNull { it.identityKey() == key }
    }

    override fun saveVodProgress(
        listId: String,
        progress: LocalVodProgressRecord,
        viewerId: String,
    ): VodProgressSaveResult = synchronized(lock) {
        requireValidScope(listId, viewerId)
        val library = current.list(listId, viewerId)
        val existingProgress = library?.watchProgress.orEmpty()
        val key = progress.identityKey()
        val existing = existingProgress.firstOrNull { it.identityKey() == key }
        // Whether an existing record may be overwritten is left to supersedes; a stale save writes
        // nothing.
        if (existing != null && !progress.supersedes(existing)) {
            return VodProgressSaveResult.IGNORED_STALE
        }
        // Any earlier record with the same key is dropped before the new one is appended, so the
        // new record takes its place.
        val combined = existingProgress.filterNot { it.identityKey() == key } + progress
        // Only the 24 most recent progress entries are kept per list.
        val retained = combined.sortedWith(progressComparator)
            .take(LocalLibraryLimits.MAX_PROGRESS_PER_LIST)
        // If the new record sorts past the limit, nothing is saved. For example, with 24 entries
        // kept, a new record ranking 25th returns IGNORED_OUTSIDE_RECENT_LIMIT.
        if (retained.none { it.identityKey() == key }) {
            return VodProgressSaveResult.IGNORED_OUTSIDE_RECENT_LIMIT
        }
        // True when the cut dropped something; for example, 25 combined and 24 retained gives
        // STORED_AND_EVICTED_OLDEST.
        val evicted = combined.size > retained.size
        persist(
            current.replacingList(
                LocalLibraryList(
                    listId,
                    viewerId,
                    library?.favorites.orEmpty(),
                    retained,
                ),
            ),
        )
        if (evicted) {
            VodProgressSaveResult.STORED_AND_EVICTED_OLDEST
        } else {
            VodProgressSaveResult.STORED
        }
    }

    override fun removeVodProgress(
        listId: String,
        kind: VodMediaKind,
        ref: String,
        viewerId: String,
    ): Boolean = synchronized(lock) {
        requireValidScope(listId, viewerId)
        requireValidReference(ref)
        val library = current.list(listId, viewerId) ?: return false
        val key = progressKey(kind, ref)
        val watchProgress = library.watchProgress.filterNot { it.identityKey() == key }
        if (watchProgress.size == library.watchProgress.size) return false
        persist(current.replacingOrRemovingList(library.copy(watchProgress = watchProgress)))
        true
    }

    override fun replace(snapshot: LocalLibrarySnapshot) = synchronized(lock) {
        // The snapshot is normalized before storing, and one with no lists clears the backend
        // through persist.
        persist(snapshot.normalize())
    }

    override fun clearList(listId: String): Boolean = synchronized(lock) {
        requireValidListId(listId)
        // Only the list id is matched, so lists with this id are removed for every viewer.
        if (current.lists.none { it.listId == listId }) return false
        persist(current.copy(lists = current.lists.filterNot { it.listId == listId }))
        true
    }

    override fun clearViewer(viewerId: String): Boolean = synchronized(lock) {
        require(LocalLibraryValidation.validViewerId(viewerId)) { "Invalid local library viewer" }
        // Removes all of this viewer's lists, whatever their list id.
        if (current.lists.none { it.viewerId == viewerId }) return false
        persist(current.copy(lists = current.lists.filterNot { it.viewerId == viewerId }))
        true
    }

    override fun clear(): Boolean = synchronized(lock) {
        // Captured before the wipe; the backend is cleared even when there was nothing to remove.
        val hadData = current.lists.isNotEmpty()
        persistence.clear()
        current = LocalLibrarySnapshot.EMPTY
        hadData
    }

    private fun persist(candidate: LocalLibrarySnapshot) {
        // The backend is written before current is assigned, so if save or clear throws, current
        // keeps its previous state.
        if (candidate.lists.isEmpty()) persistence.clear() else persistence.save(candidate)
        current = candidate
    }

    private fun requireValidListId(listId: String) {
        require(LocalLibraryValidation.validListId(listId)) { "Invalid local library list" }
    }

    private fun requireValidReference(ref: String) {
        require(LocalLibraryValidation.validReference(ref)) { "Invalid local library reference" }
    }

    /**
     * The list id is checked before the viewer id, so an invalid list is reported first.
     */
    private fun requireValidScope(listId: String, viewerId: String) {
        requireValidListId(listId)
        require(LocalLibraryValidation.validViewerId(viewerId)) { "Invalid local library viewer" }
    }
}
