/*
 * Bundles five sync sources into one LormeRioViewModel.SyncUiInputs value.
 */
package com.lormerio.mobile.ui

import com.lormerio.mobile.core.model.Catalog
import com.lormerio.mobile.core.model.PlaylistProfile
import com.lormerio.mobile.core.monetization.EntitlementState
import com.lormerio.mobile.core.settings.AppSettings
import com.lormerio.mobile.core.viewer.ViewerProfileState

internal class SyncUiInputsBuilder {
    /**
     * The arguments pass through by position, so their order must match the SyncUiInputs
     * constructor and the destructuring order in SyncUiInputsCollector.
     */
    suspend operator fun invoke(
        profiles: List<PlaylistProfile>,
        catalogs: Map<String, Catalog>,
        settings: AppSettings,
        entitlement: EntitlementState,
        viewerState: ViewerProfileState,
    ) = LormeRioViewModel.SyncUiInputs(profiles, catalogs, settings, entitlement, viewerState)
}
