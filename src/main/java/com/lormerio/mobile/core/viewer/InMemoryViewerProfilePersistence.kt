/*
 * Keeps the profile state in one field: save overwrites it, clear sets it to null, and load
 * returns it.
 */
package com.lormerio.mobile.core.viewer

class InMemoryViewerProfilePersistence(
    initial: ViewerProfileState? = null,
) : ViewerProfilePersistence {
    private var value: ViewerProfileState? = initial

    override fun load(): ViewerProfileState? = value

    override fun save(state: ViewerProfileState) {
        value = state
    }

    override fun clear() {
        value = null
    }
}
