package com.lormerio.mobile.ui

import com.lormerio.mobile.core.model.Catalog
import com.lormerio.mobile.core.model.MediaEntry
import com.lormerio.mobile.core.model.PlaylistProfile
import com.lormerio.mobile.core.monetization.EntitlementState
import com.lormerio.mobile.core.monetization.LiveFullscreenGateState
import com.lormerio.mobile.core.monetization.PrePlayGateState
import com.lormerio.mobile.core.monetization.StoreOffering
import com.lormerio.mobile.core.monetization.TrialEligibility
import com.lormerio.mobile.core.settings.AppSettings
import com.lormerio.mobile.core.viewer.ViewerProfile

/**
 * App-level UI state.
 */
data class LormeRioUiState(
    val screen: AppScreen = AppScreen.WELCOME,
    val section: LibrarySection = LibrarySection.HOME,
    val settings: AppSettings = AppSettings(),
    val profiles: List<PlaylistProfile> = emptyList(),
    val visibleProfiles: List<PlaylistProfile> = emptyList(),
    val freeListSelectionRequired: Boolean = false,
    val activeProfile: PlaylistProfile? = null,
    val viewerProfiles: List<ViewerProfile> = listOf(ViewerProfile.PRIMARY),
    val activeViewer: ViewerProfile = ViewerProfile.PRIMARY,
    val catalog: Catalog? = null,
    val selected: SelectedContent? = null,
    val continueWatching: List<MediaEntry> = emptyList(),
    val isLoading: Boolean = false,
    val error: SafeUiError? = null,
    /** Revision counter of the library data. */
    val libraryRevision: Long = 0,
    /* ---- Monetization / playback ---- */
    /** Current entitlement snapshot. */
    val entitlement: EntitlementState = EntitlementState.FREE,
    /** State of the pre-play gate, if any. */
    val prePlayGateState: PrePlayGateState? = null,
    /** State of the live fullscreen gate, if any. */
    val liveFullscreenGateState: LiveFullscreenGateState? = null,
    /** Monetization session scope. */
    val liveSessionId: String? = null,
    /** Store offerings for the upsell. */
    val offerings: List<StoreOffering> = emptyList(),
    /** Which plan the user has currently selected. */
    val selectedProduct: String? = null,
    /** Account-level trial eligibility. */
    val accountTrialEligibility: TrialEligibility = TrialEligibility.UNKNOWN,
    /** Whether the soft upsell is shown. */
    val softUpsellVisible: Boolean = false,
)
