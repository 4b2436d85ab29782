/*
 * Declares the single suspending operation that loads a Catalog for a playlist profile.
 */
package com.lormerio.mobile.core.network

import com.lormerio.mobile.core.model.Catalog
import com.lormerio.mobile.core.model.PlaylistProfile

fun interface CatalogProvider {
    suspend fun load(profile: PlaylistProfile): Catalog
}
