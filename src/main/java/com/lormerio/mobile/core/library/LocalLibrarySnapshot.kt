/*
 * Holds a versioned set of library scopes, one per viewer and list pair, and rejects at
 * construction any snapshot with another version, more than MAX_SCOPES entries, or a repeated
 * pair.
 */
package com.lormerio.mobile.core.library

data class LocalLibrarySnapshot(
    val version: Int = CURRENT_VERSION,
    val lists: List<LocalLibraryList> = emptyList(),
) {
    init {
        require(version == CURRENT_VERSION) { "Unsupported local library version" }
        require(lists.size <= LocalLibraryLimits.MAX_SCOPES) { "Too many local library scopes" }
        // Each viewer/list pair may appear only once.
        require(lists.mapTo(linkedSetOf()) { list -> "${list.viewerId}:${list.listId}" }.size == lists.size) {
            "Duplicate local library scope"
        }
    }

    /**
     * Returns fixed text, so printing a snapshot shows none of its lists.
     */
    override fun toString(): String = "<protected-local-library-snapshot>"

    companion object {
        const val CURRENT_VERSION = 2
        const val LEGACY_VERSION = 1
        /** Default viewer scope used when no viewer is given. */
        const val PRIMARY_VIEWER_ID = "00000000-0000-4000-8000-000000000001"
        val EMPTY = LocalLibrarySnapshot()
    }
}
