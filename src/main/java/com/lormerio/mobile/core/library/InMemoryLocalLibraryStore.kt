/*
 * Provides a LocalLibraryStore whose data lives in memory. Every method passes its arguments
 * unchanged to a DefaultLocalLibraryStore built over an InMemoryLocalLibraryPersistence.
 * Favorites, VOD progress and clearing therefore follow the default store's rules, and only the
 * persistence differs.
 */
package com.lormerio.mobile.core.library

class InMemoryLocalLibraryStore(
    initial: LocalLibrarySnapshot? = null,
) : LocalLibraryStore {
    /**
     * The delegate is built once per instance, so all calls share one persistence. The optional
     * initial snapshot seeds that persistence, and a null initial is handled however
     * InMemoryLocalLibraryPersistence treats a missing snapshot.
     */
    private val delegate = DefaultLocalLibraryStore(InMemoryLocalLibraryPersistence(initial))
    override fun snapshot(): LocalLibrarySnapshot = delegate.snapshot()
    override fun replace(snapshot: LocalLibrarySnapshot) = delegate.replace(snapshot)
    override fun saveFavorite(listId: String, favorite: LocalFavoriteRecord, viewerId: String) =
        delegate.saveFavorite(listId, favorite, viewerId)

    override fun removeFavorite(
        listId: String,
        kind: FavoriteMediaKind,
        ref: String,
        viewerId: String,
    ) = delegate.removeFavorite(listId, kind, ref, viewerId)

    override fun isFavorite(
        listId: String,
        kind: FavoriteMediaKind,
        ref: String,
        viewerId: String,
    ) = delegate.isFavorite(listId, kind, ref, viewerId)

    override fun favorites(listId: String, viewerId: String) = delegate.favorites(listId, viewerId)
    override fun clearList(listId: String) = delegate.clearList(listId)
    override fun clearViewer(viewerId: String) = delegate.clearViewer(viewerId)
    override fun clear() = delegate.clear()
    /**
     * Progress is keyed by list, media kind, reference and viewer, the same four values that the
     * lookup and removal below take.
     */
    override fun saveVodProgress(listId: String, progress: LocalVodProgressRecord, viewerId: String) =
        delegate.saveVodProgress(listId, progress, viewerId)

    override fun vodProgress(
        listId: String,
        kind: VodMediaKind,
        ref: String,
        viewerId: String,
    ) = delegate.vodProgress(listId, kind, ref, viewerId)

    override fun removeVodProgress(
        listId: String,
        kind: VodMediaKind,
        ref: String,
        viewerId: String,
    ) = delegate.removeVodProgress(listId, kind, ref, viewerId)

    override fun watchProgress(listId: String, viewerId: String) = delegate.watchProgress(listId, viewerId)
}
