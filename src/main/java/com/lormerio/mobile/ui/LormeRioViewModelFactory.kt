/*
 * Builds LormeRioViewModel from the app container's dependencies for ViewModelProvider.
 */
package com.lormerio.mobile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lormerio.mobile.AppContainer

class LormeRioViewModelFactory(
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A requested class that LormeRioViewModel cannot be assigned to fails here with
        // IllegalArgumentException instead of a bad cast.
        require(modelClass.isAssignableFrom(LormeRioViewModel::class.java))
        // playlistRepository fills both of the first two constructor parameters, and the unchecked
        // cast to T holds because of the check above.
        return LormeRioViewModel(
            container.playlistRepository,
            container.playlistRepository,
            container.settings,
            container.localLibrary,
            container.viewerProfiles,
            container.monetization,
            container.prePlayGate,
            container.liveFullscreenGate,
            container.softUpsell,
        ) as T
    }
}
