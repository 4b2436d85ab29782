/*
 * Holds a server and its credentials; toString hides all three values.
 */
package com.lormerio.mobile.core.model

class XtreamNetworkAccess(
    val server: String,
    val username: String,
    val password: String,
) {
    override fun toString(): String = "<protected-xtream-access>"
}
