package com.lormerio.mobile.core.library

import com.lormerio.mobile.core.library.LocalLibrarySnapshot.Companion.PRIMARY_VIEWER_ID

/**
 * Per-scope calls are keyed by listId plus viewerId, the pair LocalLibrarySnapshot requires to be
 * unique; omitting viewerId targets PRIMARY_VIEWER_ID.
 */
interface LocalLibraryStore {
    fun snapshot(): LocalLibrarySnapshot
    fun favorites(listId: String, viewerId: String = PRIMARY_VIEWER_ID): List<LocalFavoriteRecord>
    fun watchProgress(listId: String, viewerId: String = PRIMARY_VIEWER_ID): List<LocalVodProgressRecord>

    fun isFavorite(
        listId: String,
        kind: FavoriteMediaKind,
        ref: String,
        viewerId: String = PRIMARY_VIEWER_ID,
    ): Boolean

    fun vodProgress(
        listId: String,
        kind: VodMediaKind,
        ref: String,
        viewerId: String = PRIMARY_VIEWER_ID,
    ): LocalVodProgressRecord?

    fun saveFavorite(
        listId: String,
        favorite: LocalFavoriteRecord,
        viewerId: String = PRIMARY_VIEWER_ID,
    ): FavoriteSaveResult

    fun removeFavorite(
        listId: String,
        kind: FavoriteMediaKind,
        ref: String,
        viewerId: String = PRIMARY_VIEWER_ID,
    ): Boolean

    fun saveVodProgress(
        listId: String,
        progress: LocalVodProgressRecord,
        viewerId: String = PRIMARY_VIEWER_ID,
    ): VodProgressSaveResult

    fun removeVodProgress(
        listId: String,
        kind: VodMediaKind,
        ref: String,
        viewerId: String = PRIMARY_VIEWER_ID,
    ): Boolean

    fun clearList(listId: String): Boolean

    fun clearViewer(viewerId: String): Boolean

    fun clear(): Boolean

    /**
     * Any snapshot passed here has already passed the version, scope-count and duplicate checks in
     * its constructor.
     */
    fun replace(snapshot: LocalLibrarySnapshot)
}
