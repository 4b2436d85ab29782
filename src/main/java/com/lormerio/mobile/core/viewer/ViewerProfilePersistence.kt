package com.lormerio.mobile.core.viewer

/**
 * Holds a single ViewerProfileState; load yields null when nothing is stored.
 */
interface ViewerProfilePersistence {
    fun load(): ViewerProfileState?
    fun save(state: ViewerProfileState)
    fun clear()
}
