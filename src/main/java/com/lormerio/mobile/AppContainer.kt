/*
 * Builds the app's object graph in one place: a single OkHttpClient is shared by ProviderClient
 * and ArtworkLoader, and every Android-backed store gets the application context. Two
 * TestRewardedAdProvider instances wrap the same testAds gateway, one per AdContext, and feed the
 * VOD pre-play gate and the live fullscreen gate. MonetizationController gets the same billing and
 * testAds instances that MainActivity binds and unbinds, so activity binding reaches it too.
 */
package com.lormerio.mobile

import android.content.Context
import com.lormerio.mobile.core.artwork.ArtworkLoader
import com.lormerio.mobile.core.library.LocalLibraryStore
import com.lormerio.mobile.core.monetization.AdContext
import com.lormerio.mobile.core.monetization.AndroidSoftUpsellStateStore
import com.lormerio.mobile.core.monetization.AndroidTrialStateStore
import com.lormerio.mobile.core.monetization.GoogleMobileAdsTestGateway
import com.lormerio.mobile.core.monetization.GooglePlayBillingSandboxGateway
import com.lormerio.mobile.core.monetization.LiveFullscreenAdGate
import com.lormerio.mobile.core.monetization.MonetizationController
import com.lormerio.mobile.core.monetization.PrePlayAdGate
import com.lormerio.mobile.core.monetization.SoftUpsellController
import com.lormerio.mobile.core.monetization.TestRewardedAdProvider
import com.lormerio.mobile.core.network.ProviderClient
import com.lormerio.mobile.core.security.SecureLocalLibraryStore
import com.lormerio.mobile.core.security.SecurePlaylistProfileStore
import com.lormerio.mobile.core.security.SecureViewerProfileStore
import com.lormerio.mobile.core.settings.AndroidSettingsStore
import com.lormerio.mobile.core.settings.SettingsStore
import com.lormerio.mobile.core.sync.AccountSyncGateway
import com.lormerio.mobile.core.sync.DisabledAccountSyncGateway
import com.lormerio.mobile.data.PlaylistRepository
import okhttp3.OkHttpClient

/**
 * Built once per process by LormeRioApplication. Every store, gateway and controller here is a
 * single shared instance.
 */
class AppContainer(context: Context) {
    /**
     * The application context outlives any activity, so long-lived stores never hold a destroyed
     * activity.
     */
    private val applicationContext = context.applicationContext
    /**
     * With retries off, OkHttp reports a failed connection to the caller rather than retrying
     * silently, and this applies to both provider and artwork requests.
     */
    private val baseHttpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(false)
        .build()

    val settings: SettingsStore = AndroidSettingsStore(applicationContext)
    val localLibrary: LocalLibraryStore = SecureLocalLibraryStore(applicationContext)
    val viewerProfiles = SecureViewerProfileStore(applicationContext)
    val playlistRepository = PlaylistRepository(
        SecurePlaylistProfileStore(applicationContext),
        ProviderClient(baseHttpClient)
    )
    val artworkLoader: ArtworkLoader = ArtworkLoader(baseHttpClient)
    val billing = GooglePlayBillingSandboxGateway(applicationContext)
    val testAds = GoogleMobileAdsTestGateway(applicationContext)
    /**
     * The VOD and live providers differ only in their AdContext, so ad requests can be told apart
     * while sharing one gateway.
     */
    private val vodRewardedProvider = TestRewardedAdProvider(
        testAds,
        AdContext.VOD_PREPLAY_OPT_IN
    )
    private val liveRewardedProvider = TestRewardedAdProvider(
        testAds,
        AdContext.LIVE_FULLSCREEN_OPT_IN
    )
    val monetization = MonetizationController(
        AndroidTrialStateStore(applicationContext),
        billing,
        testAds
    )
    val prePlayGate = PrePlayAdGate(vodRewardedProvider)
    val liveFullscreenGate = LiveFullscreenAdGate(liveRewardedProvider)
    val softUpsell = SoftUpsellController(AndroidSoftUpsellStateStore(applicationContext))
    /**
     * Sync is fixed to the disabled gateway here, so callers must handle a gateway that does
     * nothing useful.
     */
    val accountSync: AccountSyncGateway = DisabledAccountSyncGateway
    /**
     * All three flags are false, so accountAvailability.any is false and no sign-in method counts
     * as offered.
     */
    val accountAvailability = AccountAvailability(
        email = false,
        google = false,
        apple = false
    )
}
