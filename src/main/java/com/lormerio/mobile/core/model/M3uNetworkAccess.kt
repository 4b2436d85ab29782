/*
 * Holds an M3U address, and toString always hides it behind a placeholder.
 */
package com.lormerio.mobile.core.model

class M3uNetworkAccess(val address: String) {
    override fun toString(): String = "<protected-m3u-access>"
}
