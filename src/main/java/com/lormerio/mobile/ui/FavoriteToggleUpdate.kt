/*
 * Writes a favorite toggle's outcome into the view model's state.
 */
package com.lormerio.mobile.ui

import kotlinx.coroutines.flow.update

private class FavoriteToggleUpdate(
    private val model: LormeRioViewModel,
    private val limitReached: Boolean,
) {
    suspend operator fun invoke() {
        // The revision rises on every call, even when the limit error is set, while a toggle under
        // the limit clears any earlier error.
        model.mutableState.update { state ->
            state.copy(
                error = if (limitReached) SafeUiError.FAVORITE_LIMIT else null,
                libraryRevision = state.libraryRevision + 1,
            )
        }
    }
}
