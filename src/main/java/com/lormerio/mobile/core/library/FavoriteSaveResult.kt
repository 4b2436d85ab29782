/*
 * Tells whether saving a favorite added it, replaced it or hit the cap.
 */
package com.lormerio.mobile.core.library

enum class FavoriteSaveResult {
    ADDED,
    UPDATED,
    LIMIT_REACHED,
}
