/*
 * Keeps one snapshot in memory behind synchronized methods, storing and returning detachedCopy
 * results. clear sets it to null, so load then returns null.
 */
package com.lormerio.mobile.core.library

class InMemoryLocalLibraryPersistence(
    initial: LocalLibrarySnapshot? = null,
) : LocalLibraryPersistence {
    private var value: LocalLibrarySnapshot? = initial?.detachedCopy()

    @Synchronized
    override fun load(): LocalLibrarySnapshot? = value?.detachedCopy()

    @Synchronized
    override fun save(snapshot: LocalLibrarySnapshot) {
        value = snapshot.detachedCopy()
    }

    @Synchronized
    override fun clear() {
        value = null
    }
}
