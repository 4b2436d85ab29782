package com.lormerio.mobile.core.viewer

/**
 * Holds a single ViewerProfileState; load always yields a non-null state.
 */
interface ViewerProfilePersistence {
    fun load(): ViewerProfileState
    fun save(state: ViewerProfileState)
    fun clear()
}
