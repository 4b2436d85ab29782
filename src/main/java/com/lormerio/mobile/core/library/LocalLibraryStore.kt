/*
 * Defines the store contract for favorites and VOD progress, keyed by list and viewer, plus
 * internal helpers that return new snapshots through copy. replacingOrRemovingList drops emptied
 * scopes and otherwise calls replacingList, which checks the scope limit and keeps scopes sorted
 * by viewer then list. normalize applies that order and sorts records inside each list.
 */
package com.lormerio.mobile.core.library

import com.lormerio.mobile.core.library.LocalLibrarySnapshot.Companion.PRIMARY_VIEWER_ID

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

    fun replace(snapshot: LocalLibrarySnapshot)
}

/**
 * Sorts by kind wire value, then ref, so favorites of one kind sort alphabetically by ref.
 */
internal val favoriteComparator = compareBy<LocalFavoriteRecord>(
    { it.kind.wireValue },
    { it.ref },
)

/**
 * Newest updatedAtMillis comes first, and equal times fall back to identityKey() ascending so that
 * ties get a fixed order.
 */
internal val progressComparator = compareByDescending<LocalVodProgressRecord> { it.updatedAtMillis }
    .thenBy { it.identityKey() }

internal fun LocalLibrarySnapshot.normalize(): LocalLibrarySnapshot = copy(
    lists = lists
        .map { list ->
            list.copy(
                favorites = list.favorites.sortedWith(favoriteComparator),
                watchProgress = list.watchProgress.sortedWith(progressComparator),
            )
        }
        .sortedWith(compareBy({ it.viewerId }, { it.listId })),
)

/**
 * Rebuilds each favorites and progress list with toList(), so the result holds new list instances
 * around the same record objects.
 */
internal fun LocalLibrarySnapshot.detachedCopy(): LocalLibrarySnapshot = copy(
    lists = lists.map { list ->
        list.copy(
            favorites = list.favorites.toList(),
            watchProgress = list.watchProgress.toList(),
        )
    },
)

/**
 * Returns the scope that matches both ids, or null when the pair is absent.
 */
internal fun LocalLibrarySnapshot.list(listId: String, viewerId: String): LocalLibraryList? =
    lists.firstOrNull { it.listId == listId && it.viewerId == viewerId }

internal fun LocalLibrarySnapshot.replacingList(replacement: LocalLibraryList): LocalLibrarySnapshot {
    val replacingExisting = lists.any { it.listId == replacement.listId && it.viewerId == replacement.viewerId }
    // Replacing an existing scope keeps the count, so it is allowed at MAX_SCOPES; adding a new
    // scope needs fewer than MAX_SCOPES.
    require(replacingExisting || lists.size < LocalLibraryLimits.MAX_SCOPES) { "Too many local library scopes" }
    // Any old entry for the pair is removed before appending. Re-sorting then makes the order
    // independent of insertion, and copy reruns the init checks.
    return copy(
        lists = (lists.filterNot { it.listId == replacement.listId && it.viewerId == replacement.viewerId } + replacement)
            .sortedWith(compareBy({ it.viewerId }, { it.listId })),
    )
}

// A list without favorites or progress is dropped from the snapshot instead of stored.
internal fun LocalLibrarySnapshot.replacingOrRemovingList(replacement: LocalLibraryList): LocalLibrarySnapshot =
    if (replacement.favorites.isEmpty() && replacement.watchProgress.isEmpty()) {
        // Removing a pair that is absent yields an equal snapshot, and no limit check is needed
        // since the count only shrinks.
        copy(lists = lists.filterNot { it.listId == replacement.listId && it.viewerId == replacement.viewerId })
    } else {
        replacingList(replacement)
    }

/**
 * A newer record wins, and at equal times only a completed record beats an uncompleted one. For
 * example, with both at 500 and only the new one completed the result is true, but with both
 * completed it is false.
 */
internal fun LocalVodProgressRecord.supersedes(previous: LocalVodProgressRecord): Boolean =
    updatedAtMillis > previous.updatedAtMillis ||
        (updatedAtMillis == previous.updatedAtMillis &&
            completedAtMillis != null &&
            previous.completedAtMillis == null)

/**
 * Joins wire value and ref with a colon, and progressKey builds keys the same way.
 */
internal fun favoriteKey(kind: FavoriteMediaKind, ref: String): String = "${kind.wireValue}:$ref"

internal fun progressKey(kind: VodMediaKind, ref: String): String = "${kind.wireValue}:$ref"
