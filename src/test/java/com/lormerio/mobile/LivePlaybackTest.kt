/*
 * Drives the real activity through Compose clicks against a local provider to check live channels.
 * A channel opened from the library lands on the live guide and can be switched there. It reaches
 * the fullscreen player only after the live gate. playing() reads the title of the selected
 * playable from the view model state, so the assertions follow what the model plays rather than
 * what is drawn.
 */
package com.lormerio.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.lormerio.mobile.support.ProviderFixture
import com.lormerio.mobile.support.addM3uList
import com.lormerio.mobile.support.click
import com.lormerio.mobile.support.exists
import com.lormerio.mobile.support.runUntil
import com.lormerio.mobile.support.viewModel
import com.lormerio.mobile.ui.AppScreen
import com.lormerio.mobile.ui.SelectedContent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LivePlaybackTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val provider = ProviderFixture()

    /**
     * Null when the selection is not playable, so assertEquals against a title also fails when
     * nothing is playing.
     */
    private fun playing() = (compose.viewModel.state.value.selected as? SelectedContent.Playable)?.media?.title

    @Test
    fun channelsPlayInTheGuideThenFullscreenAfterTheGate() {
        compose.addM3uList(provider)
        compose.click("TV en directo")
        compose.click("Canal Uno")
        assertEquals(AppScreen.LIVE_GUIDE, compose.viewModel.state.value.screen)
        // Waits for the live badge and the first audio track label, that is, until the stream has
        // loaded its tracks, before switching channels.
        compose.runUntil { compose.exists("EN DIRECTO") && compose.exists("Audio 1") }
        // Channels switch in the guide before fullscreen was ever opened.
        compose.click("Canal Dos")
        compose.click("Canal Uno")
        assertEquals("Canal Uno", playing())

        compose.click("Pantalla completa")
        assertEquals(AppScreen.LIVE_GATE, compose.viewModel.state.value.screen)
        compose.click("Ver anuncio y abrir pantalla completa")
        // The gate's confirmation does not change the screen at once, so the player screen is
        // polled for.
        compose.runUntil { compose.viewModel.state.value.screen == AppScreen.PLAYER }
        compose.runUntil { compose.exists("EN DIRECTO") }
        compose.click("Cerrar")
        assertEquals(AppScreen.LIVE_GUIDE, compose.viewModel.state.value.screen)

        // A switch inside the fullscreen session the gate knows is reported and keeps the guide.
        compose.click("Canal Dos")
        assertEquals("Canal Dos", playing())
        compose.click("Pantalla completa")
        // The second fullscreen request skips the gate and opens the player directly.
        assertEquals(AppScreen.PLAYER, compose.viewModel.state.value.screen)
    }
}
