package com.lormerio.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.lormerio.mobile.core.library.VodMediaKind
import com.lormerio.mobile.core.monetization.ConsentState
import com.lormerio.mobile.support.ProviderFixture
import com.lormerio.mobile.support.addM3uList
import com.lormerio.mobile.support.click
import com.lormerio.mobile.support.container
import com.lormerio.mobile.support.exists
import com.lormerio.mobile.support.playerPositionSeconds
import com.lormerio.mobile.support.runUntil
import com.lormerio.mobile.support.viewModel
import com.lormerio.mobile.ui.AppScreen
import com.lormerio.stubs.AndroidKeyStoreStandIn
import org.junit.After
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodPlaybackTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var provider: ProviderFixture

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        provider = ProviderFixture(mediaSeconds = 60.0)
    }

    @After
    fun tearDown() = provider.close()

    @Test
    fun aMovieGoesThroughTheRewardedGateToThePlayerAndResumesWhereItStopped() {
        compose.addM3uList(provider)
        assertEquals(ConsentState.CONTEXTUAL_ALLOWED, compose.container.testAds.configuration.consent)
        compose.click("Película Uno")
        compose.click("Reproducir")
        compose.click("Ver anuncio y reproducir")
        compose.runUntil { compose.viewModel.state.value.screen == AppScreen.PLAYER && compose.exists("Audio 1") }
        compose.click("Pausa")
        compose.click("+10 s")
        compose.click("+10 s")
        compose.runUntil { (compose.playerPositionSeconds() ?: 0) >= 20 }
        compose.click("Cerrar")
        val state = compose.viewModel.state.value
        val movie = state.catalog!!.movies.first { it.title == "Película Uno" }
        compose.runUntil {
            compose.container.localLibrary.vodProgress(state.activeProfile!!.id, VodMediaKind.MOVIE, movie.id, state.activeViewer.id) != null
        }
        val saved = compose.container.localLibrary.vodProgress(state.activeProfile!!.id, VodMediaKind.MOVIE, movie.id, state.activeViewer.id)!!
        assertTrue(saved.positionSeconds >= 20 && saved.completedAtMillis == null)
        assertEquals(AppScreen.DETAILS, compose.viewModel.state.value.screen)
        compose.click("Atrás")
        compose.onNodeWithText("Seguir viendo").assertExists()
        compose.click("Película Uno")

        // The next start resumes from the saved position, then plays to the end.
        compose.click("Reproducir")
        compose.click("Ver anuncio y reproducir")
        compose.runUntil { compose.exists("Audio 1") }
        compose.click("Pausa")
        assertTrue(compose.playerPositionSeconds()!! >= saved.positionSeconds)
        compose.click("Reproducir")
        compose.runUntil(10_000) { compose.viewModel.state.value.screen == AppScreen.DETAILS }
        compose.click("Atrás")
        assertFalse(compose.exists("Seguir viendo"))
    }
}
