/*
 * Loads, saves or clears one stored snapshot; load may return null.
 */
package com.lormerio.mobile.core.library

interface LocalLibraryPersistence {
    fun load(): LocalLibrarySnapshot?
    fun save(snapshot: LocalLibrarySnapshot)
    fun clear()
}
