/*
 * Walks goBack through every screen of a view model built without an activity. The local back
 * helper first asserts the current screen. It then checks that goBack returns true only when there
 * is a screen to return to, and checks the screen that results. A null target means goBack returns
 * false and the screen stays where it is. Each step reaches the next screen through the model's
 * own calls, so the order of calls matters.
 */
package com.lormerio.mobile

import com.lormerio.mobile.core.monetization.PrePlayGateState
import com.lormerio.mobile.support.AppHarness
import com.lormerio.mobile.support.ProviderFixture
import com.lormerio.mobile.support.idleUntil
import com.lormerio.mobile.ui.AppScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ViewModel as AppContainer builds it, with no activity: no ad can be shown. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule
    val provider = ProviderFixture()

    @Test
    fun goBackLeadsFromEveryScreenToTheOneBeforeIt() {
        val app = AppHarness()
        val model = app.viewModel
        fun back(from: AppScreen, to: AppScreen?) {
            assertEquals(from, app.state.screen)
            assertEquals(to != null, model.goBack())
            assertEquals(to ?: from, app.state.screen)
        }
        back(AppScreen.WELCOME, null)
        model.finishWelcome()
        // Add list is the first real screen, so going back from it reports handled but stays put.
        back(AppScreen.ADD_LIST, AppScreen.ADD_LIST)
        app.addM3u("Mi lista", provider.m3uUrl)
        val catalog = app.state.catalog!!
        back(AppScreen.LIBRARY, AppScreen.PROFILE_PICKER)
        back(AppScreen.PROFILE_PICKER, AppScreen.VIEWER_PICKER)
        back(AppScreen.VIEWER_PICKER, null)
        model.showViewerManager()
        back(AppScreen.VIEWER_MANAGE, AppScreen.VIEWER_PICKER)
        model.showAddList()
        // With a list already present, showAddList opens the paywall, and back from it leads to
        // the profile picker.
        back(AppScreen.PAYWALL, AppScreen.PROFILE_PICKER)
        model.selectProfile(app.state.profiles.single().id)
        model.showProfile()
        back(AppScreen.PROFILE, AppScreen.LIBRARY)
        model.showDetails(catalog.movies[0])
        back(AppScreen.DETAILS, AppScreen.LIBRARY)
        model.play(catalog.movies[0])
        back(AppScreen.PREPLAY, AppScreen.DETAILS)
        // Without an activity to show the ad in, the house fallback leads to the player.
        model.play(catalog.movies[0])
        model.confirmPrePlay()
        // The gate state and the switch to the player are separate updates, so each is waited for
        // in turn.
        idleUntil { app.state.prePlayGateState is PrePlayGateState.HouseFallback }
        idleUntil { app.state.screen == AppScreen.PLAYER }
        back(AppScreen.PLAYER, AppScreen.DETAILS)
        model.play(catalog.live[0])
        back(AppScreen.LIVE_GUIDE, AppScreen.LIBRARY)
        model.play(catalog.live[0])
        model.showLiveFullscreen()
        back(AppScreen.LIVE_GATE, AppScreen.LIVE_GUIDE)
        model.showLiveFullscreen()
        model.confirmLiveFullscreen()
        idleUntil { app.state.screen == AppScreen.PLAYER }
        back(AppScreen.PLAYER, AppScreen.LIVE_GUIDE)
    }
}
