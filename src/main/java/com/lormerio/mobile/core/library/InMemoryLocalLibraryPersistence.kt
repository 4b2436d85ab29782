package com.lormerio.mobile.core.library

class InMemoryLocalLibraryPersistence(
    initial: LocalLibrarySnapshot? = null,
) : LocalLibraryPersistence {
    private var value: LocalLibrarySnapshot? = initial?.let { detachedCopy(it) }

    @Synchronized
    override fun load(): LocalLibrarySnapshot? = value?.let { detachedCopy(it) }

    @Synchronized
    override fun save(snapshot: LocalLibrarySnapshot) {
        value = detachedCopy(snapshot)
    }

    @Synchronized
    override fun clear() {
        // Afterwards load returns null, which the store treats as empty.
        value = null
    }
}
