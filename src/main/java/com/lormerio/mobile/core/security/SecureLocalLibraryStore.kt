/*
 * Implements LocalLibraryStore by forwarding each call, with its arguments unchanged, to a
 * DefaultLocalLibraryStore built over AndroidEncryptedLocalLibraryPersistence. Every storage rule,
 * including how records relate to lists and viewers, lives in that delegate; this class only
 * chooses the encrypted persistence.
 */
package com.lormerio.mobile.core.security

import android.content.Context
import com.lormerio.mobile.core.library.DefaultLocalLibraryStore
import com.lormerio.mobile.core.library.FavoriteMediaKind
import com.lormerio.mobile.core.library.FavoriteSaveResult
import com.lormerio.mobile.core.library.LocalFavoriteRecord
import com.lormerio.mobile.core.library.LocalLibrarySnapshot
import com.lormerio.mobile.core.library.LocalLibraryStore
import com.lormerio.mobile.core.library.LocalVodProgressRecord
import com.lormerio.mobile.core.library.VodMediaKind
import com.lormerio.mobile.core.library.VodProgressSaveResult

class SecureLocalLibraryStore(context: Context) : LocalLibraryStore {
    /**
     * applicationContext is taken so the store keeps the application-wide context rather than
     * whatever Context was passed, such as an Activity.
     */
    private val delegate = DefaultLocalLibraryStore(
        AndroidEncryptedLocalLibraryPersistence(context.applicationContext),
    )

    /**
     * Passes straight through from the delegate. This class adds no fallback or retry.
     */
    override fun snapshot(): LocalLibrarySnapshot = delegate.snapshot()
    override fun replace(snapshot: LocalLibrarySnapshot) = delegate.replace(snapshot)
    /**
     * clear, clearList and clearViewer hand back the delegate's Boolean unchanged.
     */
    override fun clear(): Boolean = delegate.clear()
    override fun clearList(listId: String): Boolean = delegate.clearList(listId)
    override fun clearViewer(viewerId: String): Boolean = delegate.clearViewer(viewerId)
    /**
     * Progress reads and writes pass listId and viewerId through untouched, so any scoping by list
     * or viewer is done by the delegate.
     */
    override fun saveVodProgress(listId: String, progress: LocalVodProgressRecord, viewerId: String): VodProgressSaveResult =
        delegate.saveVodProgress(listId, progress, viewerId)
    override fun vodProgress(
        listId: String,
        kind: VodMediaKind,
        ref: String,
        viewerId: String,
    ): LocalVodProgressRecord? = delegate.vodProgress(listId, kind, ref, viewerId)
    override fun watchProgress(listId: String, viewerId: String): List<LocalVodProgressRecord> =
        delegate.watchProgress(listId, viewerId)
    override fun removeVodProgress(
        listId: String,
        kind: VodMediaKind,
        ref: String,
        viewerId: String,
    ): Boolean = delegate.removeVodProgress(listId, kind, ref, viewerId)
    /**
     * Favorite calls mirror the progress ones: a kind and a ref pick one item, and the delegate's
     * result is returned directly.
     */
    override fun saveFavorite(listId: String, favorite: LocalFavoriteRecord, viewerId: String): FavoriteSaveResult =
        delegate.saveFavorite(listId, favorite, viewerId)
    override fun removeFavorite(
        listId: String,
        kind: FavoriteMediaKind,
        ref: String,
        viewerId: String,
    ): Boolean = delegate.removeFavorite(listId, kind, ref, viewerId)
    override fun favorites(listId: String, viewerId: String): List<LocalFavoriteRecord> =
        delegate.favorites(listId, viewerId)
    override fun isFavorite(
        listId: String,
        kind: FavoriteMediaKind,
        ref: String,
        viewerId: String,
    ): Boolean = delegate.isFavorite(listId, kind, ref, viewerId)
}
