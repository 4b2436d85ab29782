/*
 * Holds one viewer's favorites and watch progress. Its init checks ids, caps sizes at
 * LocalLibraryLimits and forbids two records with the same kind and ref, and it throws on any
 * breach.
 */
package com.lormerio.mobile.core.library

data class LocalLibraryList(
    val listId: String,
    val viewerId: String = LocalLibrarySnapshot.PRIMARY_VIEWER_ID,
    val favorites: List<LocalFavoriteRecord> = emptyList(),
    val watchProgress: List<LocalVodProgressRecord> = emptyList()
) {
    init {
        require(LocalLibraryValidation.validListId(listId)) { "Invalid local library list" }
        require(LocalLibraryValidation.validViewerId(viewerId)) { "Invalid local library viewer" }
        require(favorites.size <= LocalLibraryLimits.MAX_FAVORITES_PER_LIST) { "Too many favorites" }
        require(watchProgress.size <= LocalLibraryLimits.MAX_PROGRESS_PER_LIST) { "Too many progress records" }
        val seenFavorites = HashSet<String>()
        // HashSet.add returns false for a repeated identityKey, so filter drops repeats. Two
        // favorites with the same kind and ref leave 1 of 2, and the size check throws.
        val uniqueFavorites = favorites.filter { seenFavorites.add(it.identityKey()) }
        require(uniqueFavorites.size == favorites.size) { "Duplicate favorite" }
        val seenProgress = HashSet<String>()
        val uniqueProgress = watchProgress.filter { seenProgress.add(it.identityKey()) }
        require(uniqueProgress.size == watchProgress.size) { "Duplicate progress record" }
    }

    /**
     * Printing a list shows a fixed placeholder and never its records.
     */
    override fun toString(): String = "<protected-local-library-list>"
}
