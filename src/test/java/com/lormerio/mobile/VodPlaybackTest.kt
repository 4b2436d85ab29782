/*
 * Drives the real MainActivity through Compose to test on-demand playback, using clicks on Spanish
 * labels and runUntil waits on view-model state. One test plays a movie through the rewarded
 * pre-play gate, seeks, closes and checks that the stored progress resumes the next start. The
 * other test lets an episode end and follows the gate into the next episode. It then turns
 * autoplay off and checks that nothing is left in continue watching.
 */
package com.lormerio.mobile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.lormerio.mobile.core.library.LocalVodProgressRecord
import com.lormerio.mobile.core.library.VodMediaKind
import com.lormerio.mobile.core.monetization.PrePlayGateState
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
import com.lormerio.mobile.ui.SelectedContent
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodPlaybackTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val provider = ProviderFixture()

    @Test
    fun aMovieGoesThroughTheRewardedGateToThePlayerAndResumesWhereItStopped() {
        compose.addM3uList(provider)
        // Checks that the test ad setup starts with contextual consent before any gate is shown.
        assertEquals(ConsentState.CONTEXTUAL_ALLOWED, compose.container.testAds.configuration.consent)
        compose.click("Película Uno")
        compose.click("Reproducir")
        compose.click("Ver anuncio y reproducir")
        compose.runUntil { compose.viewModel.state.value.screen == AppScreen.PLAYER }
        // Reaching the player screen must leave the gate in its Authorized state.
        assertTrue(compose.viewModel.state.value.prePlayGateState is PrePlayGateState.Authorized)
        pauseAtStart()
        compose.click("+10 s")
        compose.click("+10 s")
        // Two +10 s taps from a paused start should put the position at 20 seconds or more.
        compose.runUntil { (compose.playerPositionSeconds() ?: 0) >= 20 }
        compose.click("Cerrar")
        assertEquals(AppScreen.DETAILS, compose.viewModel.state.value.screen)
        // The player writes its last position as it closes.
        compose.runUntil { (progress()?.positionSeconds ?: 0) >= 20 }
        val saved = progress()!!
        // Twenty seconds in is not treated as finished, so no completion time is stored.
        assertNull(saved.completedAtMillis)
        compose.click("Atrás")
        // The saved partial progress makes the continue-watching row appear on the home screen.
        compose.onNodeWithText("Seguir viendo").assertExists()
        compose.click("Película Uno")

        // The next start resumes from the saved position.
        compose.click("Reproducir")
        compose.click("Ver anuncio y reproducir")
        compose.runUntil { compose.playerPositionSeconds() != null }
        // The resumed position is at least the saved one rather than starting from zero.
        assertTrue(compose.playerPositionSeconds()!! >= saved.positionSeconds)
    }

    private fun pauseAtStart() {
        // Paused before it starts, the player keeps its controls shown.
        compose.runUntil { compose.exists("Pausa") }
        compose.click("Pausa")
        // Waits until a +10 s control is enabled, since tapping it earlier would not seek.
        compose.runUntil { compose.onAllNodes(hasText("+10 s") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Reads the stored progress for the movie, keyed by active list, media kind, movie id and
     * active viewer, and returns null if none is stored.
     */
    private fun progress(): LocalVodProgressRecord? {
        val state = compose.viewModel.state.value
        // Throws if there is no catalog or no movie with that title.
        val movie = state.catalog!!.movies.first { it.title == "Película Uno" }
        return compose.container.localLibrary.vodProgress(state.activeProfile!!.id, VodMediaKind.MOVIE, movie.id, state.activeViewer.id)
    }

    @Test
    fun theEndOfAnEpisodeLeadsToTheNextOneOnlyWithAutoplayOn() {
        compose.addM3uList(provider)
        compose.click("Mi Serie")
        compose.click("Mi Serie S01E01")
        compose.click("Ver anuncio y reproducir")
        // At its end the next episode comes through the pre-play gate again.
        compose.runUntil {
            // The cast assumes the pre-play screen holds a playable selection and throws
            // otherwise.
            compose.viewModel.state.value.screen == AppScreen.PREPLAY &&
                (compose.viewModel.state.value.selected as SelectedContent.Playable).media.title == "Mi Serie S01E02"
        }

        // With autoplay off, finishing the second episode returns to details instead of opening
        // another gate.
        compose.viewModel.setAutoplay(false)
        compose.click("Ver anuncio y reproducir")
        compose.runUntil { compose.viewModel.state.value.screen == AppScreen.DETAILS }
        // Both episodes were watched to the end, so neither waits in continue watching.
        compose.click("Atrás")
        compose.onNodeWithText("Canal Uno").assertExists()
        // A Canal Uno node confirms the home screen is showing before checking that the row is
        // absent.
        assertFalse(compose.exists("Seguir viendo"))
    }
}
