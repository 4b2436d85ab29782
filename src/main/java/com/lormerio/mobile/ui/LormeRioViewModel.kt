/*
 * Holds all screen state for the app in one MutableStateFlow of LormeRioUiState and changes it
 * only through copy-based updates, so each public function moves the UI to a new screen or value.
 * At construction, the current values of the profile, catalog, settings, entitlement and viewer
 * stores seed the state. After that, a combine over their flows feeds SyncUiInputsCollector with
 * fresh SyncUiInputs. Playback is split by kind: VOD goes through the pre-play gate and live TV
 * through the live fullscreen gate. Both suspend in their confirm step and re-check afterwards
 * that the user is still on the same intent or session before moving on. Favorites, progress and
 * list cleanup run on the IO dispatcher, and several actions bump libraryRevision so that views
 * built from the local library can reload.
 */
package com.lormerio.mobile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lormerio.mobile.core.library.FavoriteMediaKind
import com.lormerio.mobile.core.library.FavoriteSaveResult
import com.lormerio.mobile.core.library.LocalFavoriteRecord
import com.lormerio.mobile.core.library.LocalLibraryStore
import com.lormerio.mobile.core.model.Catalog
import com.lormerio.mobile.core.model.Episode
import com.lormerio.mobile.core.model.MediaEntry
import com.lormerio.mobile.core.model.MediaKind
import com.lormerio.mobile.core.model.PlaylistProfile
import com.lormerio.mobile.core.model.SeriesEntry
import com.lormerio.mobile.core.monetization.EntitlementState
import com.lormerio.mobile.core.monetization.LiveFullscreenAdGate
import com.lormerio.mobile.core.monetization.LiveFullscreenGateState
import com.lormerio.mobile.core.monetization.MonetizationController
import com.lormerio.mobile.core.monetization.PrePlayAdGate
import com.lormerio.mobile.core.monetization.PrePlayGateState
import com.lormerio.mobile.core.monetization.PrePlayMediaKind
import com.lormerio.mobile.core.monetization.PurchaseResult
import com.lormerio.mobile.core.monetization.SoftUpsellContext
import com.lormerio.mobile.core.monetization.SoftUpsellController
import com.lormerio.mobile.core.monetization.TrialEligibility
import com.lormerio.mobile.core.network.ProviderException
import com.lormerio.mobile.core.network.ProviderFailure
import com.lormerio.mobile.core.settings.AppSettings
import com.lormerio.mobile.core.settings.SettingsStore
import com.lormerio.mobile.core.viewer.ViewerAvatar
import com.lormerio.mobile.core.viewer.ViewerProfile
import com.lormerio.mobile.core.viewer.ViewerProfileState
import com.lormerio.mobile.core.viewer.ViewerProfileStore
import com.lormerio.mobile.data.CatalogRepository
import com.lormerio.mobile.data.ProfileRepository
import com.lormerio.mobile.data.RepositoryException
import com.lormerio.mobile.data.RepositoryFailure
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The primary-viewer check, list limits and free-list choice shown here all read from state that
 * the combine in init keeps in step with these stores.
 */
class LormeRioViewModel(
    internal val profilesRepository: ProfileRepository,
    private val catalogRepository: CatalogRepository,
    private val settingsStore: SettingsStore,
    internal val localLibrary: LocalLibraryStore,
    internal val viewerProfiles: ViewerProfileStore,
    private val monetization: MonetizationController,
    private val prePlayGate: PrePlayAdGate,
    private val liveFullscreenGate: LiveFullscreenAdGate,
    private val softUpsell: SoftUpsellController,
) : ViewModel() {
    /**
     * Seeded synchronously from the stores' current values so the first frame has a real screen,
     * not a blank default. It is declared before init, so it is already set when init's coroutines
     * first touch it.
     */
    internal val mutableState = MutableStateFlow(initialState())
    val state: StateFlow<LormeRioUiState> = mutableState.asStateFlow()

    /**
     * Both coroutines live in viewModelScope and end when the view model is cleared. The offerings
     * fetch runs once. Until it returns, offerings keep their initial value, so selectPlan and
     * premiumGateAction see no offerings.
     */
    init {
        viewModelScope.launch {
            val offerings = monetization.purchases.offerings()
            mutableState.update {
                it.copy(offerings = offerings)
            }
        }
        // combine emits only after each of the five flows has produced a value. After that, it
        // emits on every change of any one of them, so the collector always sees a consistent set
        // of all five.
        viewModelScope.launch {
            combine(
                profilesRepository.profiles,
                catalogRepository.catalogs,
                settingsStore.settings,
                monetization.entitlement,
                viewerProfiles.state,
                SyncUiInputsBuilder()::invoke,
            ).collect(SyncUiInputsCollector(this@LormeRioViewModel))
        }
    }

    /**
     * Onboarding is marked complete before the screen changes. With no lists yet, the user goes
     * straight to adding one.
     */
    fun finishWelcome() {
        settingsStore.completeOnboarding()
        mutableState.update {
            it.copy(
                screen = if (it.profiles.isEmpty()) AppScreen.ADD_LIST else AppScreen.VIEWER_PICKER,
                error = null,
            )
        }
    }

    /**
     * Non-primary viewers and anyone at the list limit are sent to the paywall instead. For
     * example, with maxPlaylists = 1 and one saved list, the primary viewer lands on PAYWALL.
     */
    fun showAddList() {
        mutableState.update {
            if (!it.activeViewer.isPrimary ||
                it.profiles.size >= it.entitlement.maxPlaylists
            ) it.copy(screen = AppScreen.PAYWALL, error = null)
            else it.copy(screen = AppScreen.ADD_LIST, error = null)
        }
    }

    /**
     * With no lists, there is nothing to go back to, so the user stays on ADD_LIST. Otherwise the
     * user returns to the list picker, not the viewer picker.
     */
    fun cancelAddList() {
        mutableState.update {
            it.copy(screen = if (it.profiles.isEmpty()) AppScreen.ADD_LIST else AppScreen.PROFILE_PICKER, error = null)
        }
    }

    /**
     * Reads a snapshot of the state, so the checks below apply to the state as it was at the call.
     */
    fun selectProfile(profileId: String) {
        val current = state.value
        // While a free user must still pick a list, the primary viewer may choose any saved list,
        // even one not yet visible. That choice is also stored as the free active list.
        val explicitFreeChoice =
            current.freeListSelectionRequired &&
                current.activeViewer.isPrimary &&
                current.profiles.any { it.id == profileId }
        // Outside that case, only lists visible to the active viewer are accepted. Unknown or
        // hidden ids are ignored without an error.
        if (!explicitFreeChoice && current.visibleProfiles.none { it.id == profileId }) {
            return
        }
        if (explicitFreeChoice) settingsStore.setFreeActiveList(profileId)
        settingsStore.setActiveProfile(profileId)
        mutableState.update { it.copy(screen = AppScreen.LIBRARY, error = null) }
        // A catalog is fetched only when the repository has none cached for this list, so
        // re-entering a list does not reload it.
        if (catalogRepository.cached(profileId) == null) load(profileId, refresh = false)
    }

    /**
     * Does nothing when the store rejects the id. Switching viewer clears the active list, the
     * selection and any live session, because the new viewer may see different lists.
     */
    fun selectViewer(viewerId: String) {
        if (!viewerProfiles.select(viewerId)) return
        settingsStore.setActiveProfile(null)
        mutableState.update {
            it.copy(
                screen = AppScreen.PROFILE_PICKER,
                activeProfile = null,
                selected = null,
                error = null,
                liveSessionId = null,
            )
        }
    }

    fun showViewerPicker() {
        mutableState.update {
            it.copy(screen = AppScreen.VIEWER_PICKER, selected = null, error = null, liveSessionId = null)
        }
    }

    fun showViewerManager() {
        mutableState.update {
            it.copy(screen = AppScreen.VIEWER_MANAGE, selected = null, error = null, liveSessionId = null)
        }
    }

    /**
     * Passes the ids of all saved lists along with the requested assignment. Returns true when the
     * store's create call gives back a non-null result.
     */
    fun createViewer(
        name: String,
        avatar: ViewerAvatar,
        assignedListIds: Set<String>,
    ): Boolean {
        val knownListIds = state.value.profiles.mapTo(mutableSetOf()) { it.id }
        return viewerProfiles.create(
            name,
            avatar,
            assignedListIds,
            knownListIds,
        ) != null
    }

    fun updateViewer(
        viewerId: String,
        name: String,
        avatar: ViewerAvatar,
        assignedListIds: Set<String>,
    ): Boolean {
        // Passes the ids of all saved lists, as createViewer does, and returns the store's own
        // boolean result.
        val knownListIds = state.value.profiles.mapTo(mutableSetOf()) { it.id }
        return viewerProfiles.update(
            viewerId,
            name,
            avatar,
            assignedListIds,
            knownListIds,
        )
    }

    /**
     * Returns true as soon as the store drops the viewer. The viewer's local library is cleared
     * later on IO, without waiting.
     */
    fun deleteViewer(viewerId: String): Boolean {
        if (!viewerProfiles.remove(viewerId)) return false
        viewModelScope.launch(Dispatchers.IO) {
            localLibrary.clearViewer(viewerId)
        }
        return true
    }

    fun addM3u(name: String, address: String, allowInsecureHttp: Boolean) {
        // Any exception thrown while building the profile becomes null. addProfile then reports it
        // as INVALID_SOURCE.
        val profile = runCatching {
            PlaylistProfile.M3u(
                id = newProfileId(),
                name = name.trim(),
                address = address.trim(),
                allowInsecureHttp = allowInsecureHttp,
            )
        }.getOrNull()
        addProfile(profile)
    }

    fun addXtream(
        name: String,
        server: String,
        username: String,
        password: String,
        allowInsecureHttp: Boolean,
    ) {
        // Same handling as in addM3u: an exception from the constructor turns into a null profile.
        val profile = runCatching {
            PlaylistProfile.Xtream(
                id = newProfileId(),
                name = name.trim(),
                server = server.trim(),
                username = username.trim(),
                password = password.trim(),
                allowInsecureHttp = allowInsecureHttp,
            )
        }.getOrNull()
        addProfile(profile)
    }

    /**
     * The limit check comes before the null check. At the limit, even invalid input leads to the
     * paywall rather than an input error.
     */
    private fun addProfile(profile: PlaylistProfile?) {
        if (state.value.profiles.size >= state.value.entitlement.maxPlaylists) {
            mutableState.update { it.copy(screen = AppScreen.PAYWALL, error = null) }
            return
        }
        if (profile == null) {
            mutableState.update { it.copy(error = SafeUiError.INVALID_SOURCE) }
            return
        }
        // Loading is set for the whole add-and-load step and cleared in finally, whether the step
        // succeeds or fails.
        viewModelScope.launch {
            setLoading(true)
            try {
                // If this throws, none of the settings below are written and the screen stays
                // where it was. Only the error is set.
                catalogRepository.addAndLoad(profile)
                // Free tier: the first added list becomes the free active list.
                if (
                    !state.value.entitlement.hasPremiumFeatures &&
                    state.value.settings.freeActiveListId == null
                ) {
                    settingsStore.setFreeActiveList(profile.id)
                }
                // The new list becomes active right after a successful load, so the library opens
                // on it.
                settingsStore.setActiveProfile(profile.id)
                mutableState.update {
                    it.copy(screen = AppScreen.LIBRARY, error = null)
                }
            } catch (error: ProviderException) {
                mutableState.update { it.copy(error = error.failure.toUiError()) }
            } catch (error: RepositoryException) {
                mutableState.update { it.copy(error = error.failure.toUiError()) }
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Needs an active list. Unlike selectProfile, it always asks the repository for a refresh.
     */
    fun refresh() {
        val profileId = state.value.activeProfile?.id ?: return
        load(profileId, refresh = true)
    }

    private fun load(profileId: String, refresh: Boolean) {
        viewModelScope.launch {
            setLoading(true)
            try {
                // The refresh flag picks the repository call: refresh after an explicit user
                // action, load on first selection of a list.
                if (refresh) catalogRepository.refresh(profileId) else catalogRepository.load(profileId)
                mutableState.update { it.copy(error = null) }
            } catch (error: ProviderException) {
                mutableState.update { it.copy(error = error.failure.toUiError()) }
            } catch (_: RepositoryException) {
                mutableState.update { it.copy(error = SafeUiError.SECURE_STORE) }
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Changing the section drops the current selection and counts as one navigation action for the
     * soft upsell.
     */
    fun setSection(section: LibrarySection) {
        mutableState.update { it.copy(section = section, selected = null, error = null) }
        recordNavigationAction()
    }

    fun showProfile() {
        mutableState.update { it.copy(screen = AppScreen.PROFILE, error = null) }
        recordNavigationAction()
    }

    fun showProfilePicker() {
        mutableState.update { it.copy(screen = AppScreen.PROFILE_PICKER, selected = null, error = null) }
        recordNavigationAction()
    }

    fun showDetails(media: MediaEntry) {
        mutableState.update {
            it.copy(screen = AppScreen.DETAILS, selected = SelectedContent.Playable(media), error = null)
        }
        recordNavigationAction()
    }

    fun showSeries(series: SeriesEntry) {
        mutableState.update {
            it.copy(screen = AppScreen.DETAILS, selected = SelectedContent.Series(series), error = null)
        }
        recordNavigationAction()
    }

    /**
     * Entries without a playback source are ignored. isNextEpisode is passed to the gate only for
     * VOD.
     */
    fun play(media: MediaEntry, isNextEpisode: Boolean = false) {
        if (media.playbackSource == null) return
        // Live channels skip the pre-play gate and open the guide with a mini player.
        if (media.kind == MediaKind.LIVE) {
            mutableState.update { current ->
                val sessionId = current.liveSessionId ?: "live_${UUID.randomUUID().toString().replace("-", "")}"
                // The channel change is reported only when a session already existed and the
                // gate's snapshot holds that same id.
                if (current.liveSessionId != null && liveFullscreenGate.snapshot()?.sessionId == sessionId) {
                    // Only a switch within a session the gate knows (begun by showLiveFullscreen)
                    // is reported; the first channel starts the session.
                    liveFullscreenGate.onChannelChanged(sessionId)
                }
                current.copy(
                    screen = AppScreen.LIVE_GUIDE,
                    selected = SelectedContent.Playable(media),
                    error = null,
                    prePlayGateState = null,
                    liveSessionId = sessionId,
                )
            }
            return
        }
        // Gate results of Bypassed or Authorized open the player at once. Any other result shows
        // the PREPLAY screen with the gate state.
        val gate = prePlayGate.begin(
            entitlement = monetization.entitlement.value,
            kind = media.kind.toPrePlayKind(),
            isExplicitNextEpisode = isNextEpisode,
            premiumAction = premiumGateAction(),
        )
        mutableState.update {
            it.copy(
                screen = when (gate) {
                    is PrePlayGateState.Bypassed -> AppScreen.PLAYER
                    is PrePlayGateState.Authorized -> AppScreen.PLAYER
                    else -> AppScreen.PREPLAY
                },
                selected = SelectedContent.Playable(media),
                error = null,
                prePlayGateState = gate,
            )
        }
    }

    /**
     * Works only while a prompt is pending; otherwise it returns at once.
     */
    fun confirmPrePlay() {
        val current = state.value.prePlayGateState as? PrePlayGateState.Prompt ?: return
        viewModelScope.launch {
            val result = prePlayGate.confirm(current.playbackIntentId)
            // While confirm was suspended, the user may have cancelled or started something else.
            // A stale result is dropped.
            if (!isCurrentPrePlay(current.playbackIntentId)) return@launch
            mutableState.update { it.copy(prePlayGateState = result) }
            when (result) {
                is PrePlayGateState.Authorized -> openAuthorizedPlayback(result.playbackIntentId)
                is PrePlayGateState.HouseFallback -> {
                    // The house fallback is shown for at most 3 seconds: 5000 ms waits 3000 ms,
                    // and 1200 ms waits 1200 ms.
                    delay(result.maximumDurationMs.coerceAtMost(3000L))
                    // Checked again after the delay, since the user may have left PREPLAY while
                    // waiting.
                    if (!isCurrentPrePlay(result.playbackIntentId)) return@launch
                    prePlayGate.finishHouseFallback(result.playbackIntentId)
                    openAuthorizedPlayback(result.playbackIntentId)
                }
                else -> Unit
            }
        }
    }

    /**
     * Drops the gate state so a later play call starts a new gate run.
     */
    fun cancelPrePlay() {
        mutableState.update {
            it.copy(screen = AppScreen.DETAILS, error = null, prePlayGateState = null)
        }
    }

    fun openPlansFromGate() {
        mutableState.update { it.copy(screen = AppScreen.PAYWALL, error = null, selectedProduct = null) }
    }

    /**
     * Needs a selected live entry with a running session. Otherwise nothing happens.
     */
    fun showLiveFullscreen() {
        val current = state.value
        val media = (current.selected as? SelectedContent.Playable)?.media ?: return
        val sessionId = current.liveSessionId ?: return
        if (media.kind != MediaKind.LIVE) return
        // Authorized or Bypassed results go straight to the fullscreen player. Other results show
        // LIVE_GATE.
        val gate = liveFullscreenGate.begin(
            monetization.entitlement.value,
            sessionId,
            premiumGateAction(),
        )
        mutableState.update {
            it.copy(
                screen = when (gate) {
                    is LiveFullscreenGateState.Authorized -> AppScreen.PLAYER
                    is LiveFullscreenGateState.Bypassed -> AppScreen.PLAYER
                    else -> AppScreen.LIVE_GATE
                },
                liveFullscreenGateState = gate,
            )
        }
    }

    /**
     * Works only while a fullscreen prompt is pending.
     */
    fun confirmLiveFullscreen() {
        val current = state.value.liveFullscreenGateState as? LiveFullscreenGateState.Prompt
            ?: return
        viewModelScope.launch {
            val result = liveFullscreenGate.confirm(current.sessionId)
            // Staleness is judged by the live session id, not by the screen. Switching channels
            // keeps the session, so it does not drop the result.
            if (state.value.liveSessionId != current.sessionId) return@launch
            mutableState.update { it.copy(liveFullscreenGateState = result) }
            when (result) {
                is LiveFullscreenGateState.Authorized -> {
                    mutableState.update { it.copy(screen = AppScreen.PLAYER, liveFullscreenGateState = result) }
                }
                is LiveFullscreenGateState.HouseFallback -> {
                    // Same 3-second cap as the VOD house fallback. Afterwards the session is
                    // re-checked, then the fallback is marked finished and playback is treated as
                    // authorized.
                    delay(result.maximumDurationMs.coerceAtMost(3000L))
                    if (state.value.liveSessionId != result.sessionId) return@launch
                    liveFullscreenGate.finishHouseFallback(result.sessionId)
                    mutableState.update {
                        it.copy(
                            screen = AppScreen.PLAYER,
                            liveFullscreenGateState = LiveFullscreenGateState.Authorized(
                                result.sessionId,
                            ),
                        )
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Returns to the guide. The gate state is cleared so the next fullscreen request starts over.
     */
    fun cancelLiveFullscreen() {
        mutableState.update {
            it.copy(screen = AppScreen.LIVE_GUIDE, liveFullscreenGateState = null)
        }
    }

    /**
     * Live returns to the guide and VOD to details. libraryRevision is bumped so progress written
     * during playback shows up.
     */
    fun closePlayer() {
        mutableState.update {
            val isLive = (it.selected as? SelectedContent.Playable)?.media?.kind == MediaKind.LIVE
            it.copy(
                screen = if (isLive) AppScreen.LIVE_GUIDE else AppScreen.DETAILS,
                libraryRevision = it.libraryRevision + 1,
            )
        }
        // Read again after the update. The gate is told the guide overlay is showing only for live
        // content.
        val selected = (state.value.selected as? SelectedContent.Playable)?.media
        if (selected?.kind == MediaKind.LIVE) liveFullscreenGate.onGuideOverlayShown()
    }

    /**
     * Kept as an entry point for the player. It changes no state.
     */
    fun playbackReady() = Unit

    /**
     * Returns null when nothing playable is selected or the catalog has no later episode.
     */
    fun nextEpisodeForSelected(): MediaEntry? {
        val current = state.value
        val selected = (current.selected as? SelectedContent.Playable)?.media ?: return null
        return nextEpisode(selected, current.catalog)
    }

    /**
     * Live goes back to the guide and informs the fullscreen gate. Episodes may chain into the
     * next one when autoplay is on.
     */
    fun playbackEnded() {
        val current = state.value
        val selected = (current.selected as? SelectedContent.Playable)?.media ?: return
        if (selected.kind == MediaKind.LIVE) {
            mutableState.update { it.copy(screen = AppScreen.LIVE_GUIDE) }
            liveFullscreenGate.onGuideOverlayShown()
            return
        }
        if (selected.kind == MediaKind.SERIES_EPISODE && current.settings.autoplayNextEpisode) {
            nextEpisode(selected, current.catalog)?.let {
                // Goes through play with isNextEpisode set, so the pre-play gate still runs for
                // the next episode.
                play(it, isNextEpisode = true)
                return
            }
        }
        // With no next episode, or for movies, the user returns to details and library views
        // reload.
        mutableState.update { it.copy(screen = AppScreen.DETAILS, libraryRevision = it.libraryRevision + 1) }
    }

    /**
     * The list, viewer and selection are captured before the IO launch, so a later change of
     * screen does not alter which item is toggled.
     */
    fun toggleFavorite() {
        val profileId = state.value.activeProfile?.id ?: return
        val viewerId = state.value.activeViewer.id
        val selected = state.value.selected ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val record = selected.toFavoriteRecord()
            val isOn = localLibrary.isFavorite(
                profileId,
                record.kind,
                record.ref,
                viewerId,
            )
            // When the item is already a favorite it is removed, and the result is null because
            // removal has no limit to hit.
            val saveResult = if (isOn) {
                localLibrary.removeFavorite(
                    profileId,
                    record.kind,
                    record.ref,
                    viewerId,
                )
                null
            } else {
                localLibrary.saveFavorite(profileId, record, viewerId)
            }
            // State is updated back on Main. Only LIMIT_REACHED sets an error; any earlier error
            // is otherwise left as it was.
            withContext(Dispatchers.Main) {
                mutableState.update {
                    it.copy(
                        libraryRevision = it.libraryRevision + 1,
                        error = if (saveResult == FavoriteSaveResult.LIMIT_REACHED) {
                            SafeUiError.FAVORITE_LIMIT
                        } else {
                            it.error
                        },
                    )
                }
            }
        }
    }

    /**
     * Checks the local library directly on the calling thread, with no coroutine.
     */
    fun isSelectedFavorite(): Boolean {
        val profileId = state.value.activeProfile?.id ?: return false
        val viewerId = state.value.activeViewer.id
        val selected = state.value.selected ?: return false
        val record = selected.toFavoriteRecord()
        return localLibrary.isFavorite(profileId, record.kind, record.ref, viewerId)
    }

    /**
     * The order matters: the list is deleted from the repository first, then its local data and
     * viewer assignments go, and only after that is the saved choice cleared. A repository failure
     * stops all later steps.
     */
    fun deleteActiveProfile() {
        val profileId = state.value.activeProfile?.id ?: return
        viewModelScope.launch {
            setLoading(true)
            try {
                profilesRepository.delete(profileId)
                withContext(Dispatchers.IO) {
                    localLibrary.clearList(profileId)
                }
                viewerProfiles.removeList(profileId)
                if (state.value.settings.freeActiveListId == profileId) {
                    settingsStore.setFreeActiveList(null)
                }
                settingsStore.setActiveProfile(null)
                mutableState.update {
                    it.copy(
                        // The profiles may already be the ones left after the deletion, or not yet.
                        screen = if (it.profiles.all { left -> left.id == profileId }) AppScreen.ADD_LIST else AppScreen.VIEWER_PICKER,
                        selected = null,
                        error = null,
                    )
                }
            } catch (_: RepositoryException) {
                mutableState.update { it.copy(error = SafeUiError.SECURE_STORE) }
            } finally {
                setLoading(false)
            }
        }
    }

    fun setLanguage(language: String) = settingsStore.setLanguage(language)

    fun setAutoplay(enabled: Boolean) = settingsStore.setAutoplayNextEpisode(enabled)

    /**
     * Leaves the paywall and drops any chosen plan, so a later visit starts with nothing selected.
     */
    fun dismissPaywall() {
        mutableState.update {
            it.copy(
                screen = if (it.profiles.isEmpty()) AppScreen.ADD_LIST else AppScreen.VIEWER_PICKER,
                error = null,
                selectedProduct = null,
            )
        }
    }

    /**
     * Only products present in the loaded offerings can be chosen. Any other value is ignored.
     */
    fun selectPlan(product: String) {
        if (state.value.offerings.none { it.canonicalProduct == product }) return
        mutableState.update { it.copy(selectedProduct = product) }
    }

    /**
     * Needs a chosen plan. Only a verified result changes the entitlement; cancelled and pending
     * results change nothing in the UI.
     */
    fun purchaseSelectedPlan() {
        val product = state.value.selectedProduct ?: return
        viewModelScope.launch {
            when (val result = monetization.purchases.purchase(product, null)) {
                is PurchaseResult.Verified ->
                    monetization.acceptVerifiedEntitlement(result.entitlement)
                PurchaseResult.Cancelled,
                PurchaseResult.Pending,
                -> Unit
                // Both failure kinds show the same PURCHASE_NOT_CONFIGURED error.
                PurchaseResult.NotConfigured,
                PurchaseResult.FailedClosed,
                -> mutableState.update {
                    it.copy(error = SafeUiError.PURCHASE_NOT_CONFIGURED)
                }
            }
        }
    }

    /**
     * Meant to be called once per second of activity. The when is ordered, so loading and error
     * take priority over the screen. For example, a load running on PLAYER counts as LOADING.
     */
    fun onActiveNavigationSecond() {
        val current = state.value
        val softUpsellContext = when {
            current.isLoading -> SoftUpsellContext.LOADING
            current.error != null -> SoftUpsellContext.ERROR
            current.screen == AppScreen.LIVE_GUIDE -> SoftUpsellContext.MINIPLAYER_PLAYBACK
            current.screen == AppScreen.PLAYER -> SoftUpsellContext.ACTIVE_PLAYBACK
            current.screen == AppScreen.PREPLAY || current.screen == AppScreen.LIVE_GATE ->
                SoftUpsellContext.PLAYBACK_CONTROLS
            current.screen == AppScreen.PAYWALL -> SoftUpsellContext.PURCHASE_FLOW
            current.screen == AppScreen.WELCOME -> SoftUpsellContext.ONBOARDING
            current.screen == AppScreen.ADD_LIST -> SoftUpsellContext.PLAYLIST_SETUP
            else -> SoftUpsellContext.NAVIGATION
        }
        // Only plain navigation time counts toward the upsell timer. The check to show it still
        // runs for every context.
        if (softUpsellContext == SoftUpsellContext.NAVIGATION) {
            softUpsell.addActiveNavigationSeconds(1)
        }
        maybeShowSoftUpsell(softUpsellContext)
    }

    fun dismissSoftUpsell() {
        mutableState.update { it.copy(softUpsellVisible = false) }
    }

    /**
     * Hides the upsell and opens the paywall with no plan chosen.
     */
    fun openPlansFromSoftUpsell() {
        mutableState.update {
            it.copy(
                softUpsellVisible = false,
                screen = AppScreen.PAYWALL,
                selectedProduct = null,
            )
        }
    }

    /**
     * Uses the same result handling as purchaseSelectedPlan.
     */
    fun restorePurchases() {
        viewModelScope.launch {
            when (val result = monetization.purchases.restore()) {
                is PurchaseResult.Verified ->
                    monetization.acceptVerifiedEntitlement(result.entitlement)
                PurchaseResult.Cancelled,
                PurchaseResult.Pending,
                -> Unit
                PurchaseResult.NotConfigured,
                PurchaseResult.FailedClosed,
                -> mutableState.update {
                    it.copy(error = SafeUiError.PURCHASE_NOT_CONFIGURED)
                }
            }
        }
    }

    /**
     * Returns false on WELCOME and VIEWER_PICKER, so the back press is left to the caller there.
     * Every other screen maps to a fixed parent.
     */
    fun goBack(): Boolean {
        val destination = when (state.value.screen) {
            AppScreen.WELCOME -> return false
            AppScreen.PAYWALL -> if (state.value.profiles.isEmpty()) AppScreen.ADD_LIST else AppScreen.PROFILE_PICKER
            AppScreen.LIBRARY -> AppScreen.PROFILE_PICKER
            AppScreen.PLAYER -> if ((state.value.selected as? SelectedContent.Playable)?.media?.kind == MediaKind.LIVE) AppScreen.LIVE_GUIDE else AppScreen.DETAILS
            AppScreen.PREPLAY -> AppScreen.DETAILS
            AppScreen.DETAILS, AppScreen.PROFILE -> AppScreen.LIBRARY
            AppScreen.PROFILE_PICKER -> AppScreen.VIEWER_PICKER
            AppScreen.VIEWER_MANAGE -> AppScreen.VIEWER_PICKER
            AppScreen.LIVE_GUIDE -> AppScreen.LIBRARY
            AppScreen.LIVE_GATE -> AppScreen.LIVE_GUIDE
            AppScreen.VIEWER_PICKER -> return false
            // With no lists, back keeps the user on ADD_LIST but still reports the press as
            // handled.
            AppScreen.ADD_LIST -> if (state.value.profiles.isEmpty()) AppScreen.ADD_LIST else AppScreen.PROFILE_PICKER
        }
        mutableState.update { it.copy(screen = destination, error = null) }
        return true
    }

    /**
     * Only movies get recommendations. Movies in the same category, ignoring case, sort first
     * because true sorts after false in ascending order. The sort is stable, so catalog order
     * holds within each group, and at most 12 are returned.
     */
    fun recommendations(): List<MediaEntry> {
        val current = state.value
        val selected = (current.selected as? SelectedContent.Playable)?.media ?: return emptyList()
        if (selected.kind != MediaKind.MOVIE) return emptyList()
        return current.catalog?.movies.orEmpty()
            .asSequence()
            .filter { it.id != selected.id }
            .sortedByDescending { it.category.equals(selected.category, ignoreCase = true) }
            .take(12)
            .toList()
    }

    /**
     * The choice of active viewer falls back to ViewerProfile.PRIMARY when the saved id matches no
     * stored viewer.
     */
    private fun initialState(): LormeRioUiState {
        val profiles = profilesRepository.profiles.value
        val settings = settingsStore.settings.value
        val entitlement = monetization.entitlement.value
        val viewerState = viewerProfiles.state.value
        val activeViewer = viewerState.profiles
            .firstOrNull { it.id == viewerState.activeViewerId }
            ?: ViewerProfile.PRIMARY
        // Visible lists are the ones the entitlement allows, narrowed by the viewer store for this
        // viewer.
        val visibleIds = viewerProfiles.visibleListIds(
            activeViewer.id,
            entitlementActiveListIds(
                profiles = profiles,
                entitlement = entitlement,
                freeActiveListId = settings.freeActiveListId,
            ),
        )
        // Onboarding comes first, then adding a list, then choosing a viewer.
        val screen = when {
            !settings.onboardingComplete -> AppScreen.WELCOME
            profiles.isEmpty() -> AppScreen.ADD_LIST
            else -> AppScreen.VIEWER_PICKER
        }
        return LormeRioUiState(
            screen = screen,
            settings = settings,
            profiles = profiles,
            visibleProfiles = profiles.filter { it.id in visibleIds },
            // The saved list while it is visible, else the first visible one, as
            // SyncUiInputsCollector keeps it.
            activeProfile = profiles.firstOrNull { it.id == settings.activeProfileId && it.id in visibleIds }
                ?: profiles.firstOrNull { it.id in visibleIds },
            viewerProfiles = viewerState.profiles,
            activeViewer = activeViewer,
            freeListSelectionRequired = !entitlement.hasPremiumFeatures &&
                profiles.isNotEmpty() &&
                visibleIds.isEmpty() &&
                settings.freeActiveListId == null,
            entitlement = entitlement,
        )
    }

    // Premium unlocks every list; the free tier keeps only the chosen free list, if it still exists.
    internal fun entitlementActiveListIds(
        profiles: List<PlaylistProfile>,
        entitlement: EntitlementState,
        freeActiveListId: String?,
    ): Set<String> =
        when {
            entitlement.hasPremiumFeatures -> profiles.mapTo(mutableSetOf()) { it.id }
            // For example, free id "p1" with lists p1 and p2 gives {p1}. A null id, or one whose
            // list was deleted, gives an empty set.
            freeActiveListId in profiles.map { it.id } -> setOfNotNull(freeActiveListId)
            else -> emptySet()
        }

    /**
     * Each movie and each episode's media is indexed by id. An episode sharing an id with a movie
     * replaces that movie in the map.
     */
    internal fun continueWatching(
        profileId: String,
        viewerId: String,
        catalog: Catalog?,
    ): List<MediaEntry> {
        val index = buildMap {
            catalog?.movies.orEmpty().forEach { put(it.id, it) }
            catalog?.episodes.orEmpty().forEach { put(it.id, it.media) }
        }
        // Keeps the store's order, drops finished items and refs missing from the catalog, and
        // caps the result at 24.
        return localLibrary.watchProgress(profileId, viewerId)
            .asSequence()
            .filter { it.completedAtMillis == null }
            .mapNotNull { index[it.ref] }
            .take(24)
            .toList()
    }

    /**
     * Episodes of the parent series are sorted by season, then episode. Missing numbers sort last,
     * for example S1E2, S1E10, then an episode with no season.
     */
    private fun nextEpisode(current: MediaEntry, catalog: Catalog?): MediaEntry? {
        val episodes = catalog?.series
            ?.firstOrNull { it.id == current.parentSeriesId }
            ?.episodes
            .orEmpty()
            .sortedWith(compareBy<Episode>({ it.seasonNumber ?: Int.MAX_VALUE }, { it.episodeNumber ?: Int.MAX_VALUE }))
        val index = episodes.indexOfFirst { it.id == current.id }
        return episodes.getOrNull(index + 1)?.media
    }

    /**
     * The user must still be on PREPLAY with the same intent, so results for an abandoned intent
     * are ignored.
     */
    private fun isCurrentPrePlay(intentId: String): Boolean =
        state.value.screen == AppScreen.PREPLAY &&
            state.value.prePlayGateState?.playbackIntentId == intentId

    /**
     * Checks once more before opening the player. The gate state is set to Authorized directly,
     * and library views are asked to reload.
     */
    private fun openAuthorizedPlayback(intentId: String) {
        if (!isCurrentPrePlay(intentId)) return
        mutableState.update {
            it.copy(
                screen = AppScreen.PLAYER,
                prePlayGateState = PrePlayGateState.Authorized(intentId),
                libraryRevision = it.libraryRevision + 1,
            )
        }
    }

    /**
     * Counts the action first, then checks whether the upsell may show in a navigation context.
     */
    private fun recordNavigationAction() {
        softUpsell.recordNavigationAction()
        maybeShowSoftUpsell(SoftUpsellContext.NAVIGATION)
    }

    /**
     * The first label is chosen only when the account and at least one offering are both
     * trial-eligible. Otherwise the second label is used.
     */
    private fun premiumGateAction(): String {
        val current = state.value
        val freeTrialReady = current.accountTrialEligibility == TrialEligibility.ELIGIBLE &&
            current.offerings.any { it.trialEligibility == TrialEligibility.ELIGIBLE }
        return if (freeTrialReady) "Probar Premium 7 días" else "Ver planes"
    }

    /**
     * Does nothing while the upsell is already visible. The show is recorded with the controller
     * before the state flips, so its counters include this display.
     */
    private fun maybeShowSoftUpsell(context: SoftUpsellContext) {
        val current = state.value
        if (current.softUpsellVisible) return
        if (!softUpsell.shouldShow(current.entitlement, context)) return
        softUpsell.recordShown()
        mutableState.update { it.copy(softUpsellVisible = true) }
    }

    /**
     * play returns early for live, so LIVE is never mapped from there. SERIES has no playback of
     * its own.
     */
    private fun MediaKind.toPrePlayKind(): PrePlayMediaKind =
        when (this) {
            MediaKind.LIVE ->
                error("Live channels never use the VOD pre-play gate")
            MediaKind.MOVIE -> PrePlayMediaKind.MOVIE
            MediaKind.SERIES_EPISODE -> PrePlayMediaKind.SERIES_EPISODE
            MediaKind.SERIES -> error("Series containers are not playable")
        }

    /**
     * Updates only the loading flag, so it does not race other fields set in the same update
     * cycle.
     */
    private fun setLoading(loading: Boolean) {
        mutableState.update { it.copy(isLoading = loading) }
    }

    /**
     * Every provider failure maps to exactly one user-facing error.
     */
    private fun ProviderFailure.toUiError(): SafeUiError = when (this) {
        ProviderFailure.INVALID_ADDRESS -> SafeUiError.INVALID_SOURCE
        ProviderFailure.INSECURE_TRANSPORT_REQUIRES_CONSENT -> SafeUiError.INSECURE_SOURCE
        ProviderFailure.EXPIRED_PROFILE -> SafeUiError.EXPIRED_SOURCE
        ProviderFailure.ACCESS_DENIED -> SafeUiError.ACCESS_DENIED
        ProviderFailure.NETWORK_UNAVAILABLE -> SafeUiError.NETWORK
        ProviderFailure.INVALID_PLAYLIST -> SafeUiError.INVALID_PLAYLIST
        ProviderFailure.RESPONSE_TOO_LARGE -> SafeUiError.TOO_LARGE
        ProviderFailure.HTTP_FAILURE -> SafeUiError.PROVIDER
    }

    private fun RepositoryFailure.toUiError(): SafeUiError = when (this) {
        RepositoryFailure.PROFILE_LIMIT_REACHED -> SafeUiError.PROFILE_LIMIT
        RepositoryFailure.STORE_REJECTED -> SafeUiError.SECURE_STORE
        // A missing profile is shown as an invalid source.
        RepositoryFailure.PROFILE_NOT_FOUND -> SafeUiError.INVALID_SOURCE
    }

    /**
     * Episodes get the parent series' title from the current catalog, which is null when the
     * series is not loaded. Series favorites carry no season or episode.
     */
    private fun SelectedContent.toFavoriteRecord(): LocalFavoriteRecord =
        when (this) {
            is SelectedContent.Playable -> LocalFavoriteRecord(
                ref = media.id,
                kind = when (media.kind) {
                    MediaKind.LIVE -> FavoriteMediaKind.LIVE
                    MediaKind.MOVIE -> FavoriteMediaKind.MOVIE
                    MediaKind.SERIES_EPISODE -> FavoriteMediaKind.SERIES_EPISODE
                    MediaKind.SERIES ->
                        error("Series containers use SelectedContent.Series")
                },
                title = media.title,
                category = media.category,
                parentRef = media.parentSeriesId,
                showTitle = media.takeIf { it.kind == MediaKind.SERIES_EPISODE }
                    ?.let { entry ->
                        state.value.catalog?.series
                            ?.firstOrNull { it.id == entry.parentSeriesId }
                            ?.title
                    },
                season = media.seasonNumber,
                episode = media.episodeNumber,
            )
            is SelectedContent.Series -> LocalFavoriteRecord(
                ref = series.id,
                kind = FavoriteMediaKind.SERIES,
                title = series.title,
                category = series.category,
            )
        }

    /**
     * The "p_" prefix is followed by a UUID with its dashes removed, which gives 32 hex digits.
     */
    private fun newProfileId(): String = "p_${UUID.randomUUID().toString().replace("-", "")}"

    /**
     * Groups one emission of each of the five flows combined in init, so the collector handles
     * them as one update.
     */
    internal data class SyncUiInputs(
        val profiles: List<PlaylistProfile>,
        val catalogs: Map<String, Catalog>,
        val settings: AppSettings,
        val entitlement: EntitlementState,
        val viewerState: ViewerProfileState,
    )
}
