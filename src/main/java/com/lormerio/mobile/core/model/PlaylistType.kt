/*
 * Distinguishes the two playlist profile kinds, M3U and Xtream.
 */
package com.lormerio.mobile.core.model

enum class PlaylistType {
    M3U,
    XTREAM,
}
