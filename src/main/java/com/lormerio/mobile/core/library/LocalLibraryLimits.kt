/*
 * Fixed library size caps; MAX_SCOPES is 8 viewers times 12 lists, which is 96.
 */
package com.lormerio.mobile.core.library

object LocalLibraryLimits {
    const val MAX_LISTS: Int = 12
    const val MAX_VIEWERS: Int = 8
    const val MAX_SCOPES: Int = MAX_VIEWERS * MAX_LISTS
    const val MAX_FAVORITES_PER_LIST: Int = 200
    const val MAX_PROGRESS_PER_LIST: Int = 24
}
