/*
 * Turns each SyncUiInputs snapshot into UI state. It picks the active viewer, finds which lists
 * that viewer may see, chooses the active list and its catalog, and writes everything in a single
 * state update.
 */
package com.lormerio.mobile.ui

import com.lormerio.mobile.core.model.Catalog
import com.lormerio.mobile.core.viewer.ViewerProfile
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SyncUiInputsCollector(private val model: LormeRioViewModel) : FlowCollector<LormeRioViewModel.SyncUiInputs> {
    override suspend fun emit(value: LormeRioViewModel.SyncUiInputs) {
        val (profiles, catalogs, settings, entitlement, viewerState) = value
        // A null active id, or one with no matching profile, falls back to ViewerProfile.PRIMARY.
        val currentViewer = viewerState.profiles.firstOrNull { it.id == viewerState.activeViewerId }
            ?: ViewerProfile.PRIMARY
        val free = model.entitlementActiveListIds(profiles, entitlement, settings.freeActiveListId)
        // A choice is needed only without premium features, with at least one list, and with no
        // free active list.
        val requiresChoice = !entitlement.hasPremiumFeatures && profiles.isNotEmpty() && free.isEmpty()
        val visibleIds = model.viewerProfiles.visibleListIds(currentViewer.id, free)
        val visibleProfiles = profiles.filter { it.id in visibleIds }
        // The saved active id is kept only while it is still visible. Otherwise the first visible
        // list is used, or null when none are visible.
        val selected = settings.activeProfileId?.takeIf { id -> visibleProfiles.any { it.id == id } }
            ?: visibleProfiles.firstOrNull()?.id
        val current = selected?.let { model.profilesRepository.profile(it) }
        // A list with no entry in catalogs gives a null catalog.
        val catalog = current?.id?.let(catalogs::get)
        model.mutableState.update { state ->
            state.copy(
                settings = settings,
                profiles = profiles,
                visibleProfiles = visibleProfiles,
                freeListSelectionRequired = requiresChoice,
                activeProfile = current,
                viewerProfiles = viewerState.profiles,
                activeViewer = currentViewer,
                catalog = catalog,
                // The open item is re-resolved against the active list's catalog so details show
                // updated data; one that is not found there is kept as it is.
                selected = state.selected?.let { open -> catalog?.resolve(open) ?: open },
                continueWatching = current?.id?.let { model.continueWatching(it, currentViewer.id, catalogs[it]) }.orEmpty(),
                entitlement = entitlement,
            )
        }
    }
}

/**
 * Matches by id across movies, live and episode media for playable items, and across series for a
 * series. It returns null when the id is absent.
 */
private fun Catalog.resolve(open: SelectedContent): SelectedContent? = when (open) {
    is SelectedContent.Playable -> (movies + live + episodes.map { it.media })
        .firstOrNull { it.id == open.media.id }
        ?.let(SelectedContent::Playable)
    is SelectedContent.Series -> series.firstOrNull { it.id == open.series.id }?.let(SelectedContent::Series)
}
