/*
 * Drives the activity through Compose to check the profile screen, viewer management and the
 * system back button, reading outcomes from the view model state. systemBack dispatches
 * onBackPressed on the UI thread. The back path checked here ends at the viewer picker, and one
 * more back from there finishes the activity.
 */
package com.lormerio.mobile

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.lormerio.mobile.core.viewer.ViewerAvatar
import com.lormerio.mobile.support.ProviderFixture
import com.lormerio.mobile.support.addM3uList
import com.lormerio.mobile.support.click
import com.lormerio.mobile.support.viewModel
import com.lormerio.mobile.ui.AppScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileAndBackTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val provider = ProviderFixture()

    /**
     * Goes through the same dispatcher that the system back key uses, so the activity's registered
     * back handling is exercised rather than a direct goBack call.
     */
    private fun systemBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun theProfileScreenSetsLanguageAndAutoplayAndSwitchesListOrViewer() {
        compose.addM3uList(provider)
        compose.click("Perfil")
        assertEquals(AppScreen.PROFILE, compose.viewModel.state.value.screen)
        compose.click("FR")
        // The language and autoplay changes arrive as state updates, so the test waits for idle
        // before reading them.
        compose.waitForIdle()
        assertEquals("fr", compose.viewModel.state.value.settings.language)
        compose.click("Siguiente episodio")
        compose.waitForIdle()
        assertFalse(compose.viewModel.state.value.settings.autoplayNextEpisode)
        compose.click("Cambiar de lista")
        assertEquals(AppScreen.PROFILE_PICKER, compose.viewModel.state.value.screen)
        // Back from the profile picker, reached this way, leads to the viewer picker.
        systemBack()
        assertEquals(AppScreen.VIEWER_PICKER, compose.viewModel.state.value.screen)
        // Viewer buttons join the avatar emoji and the viewer's name with two spaces.
        compose.click("👤  Principal")
        compose.click("Mi lista")
        compose.click("Perfil")
        compose.click("Ajustes")
        assertEquals(AppScreen.VIEWER_MANAGE, compose.viewModel.state.value.screen)
        systemBack()
        assertEquals(AppScreen.VIEWER_PICKER, compose.viewModel.state.value.screen)
        // The viewer picker has nowhere to go back to, so the activity closes.
        systemBack()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun viewersAreManagedAndPlansOpenFromTheScreens() {
        compose.addM3uList(provider)
        compose.click("Perfil")
        compose.click("Ajustes")
        // Several nodes carry this text, so the last one is taken as the new viewer's name field.
        compose.onAllNodesWithText("Nombre").onLast().performTextInput("Peque")
        // The star avatar to pick is the last clickable node that shows it.
        compose.onAllNodes(hasText("⭐") and hasClickAction()).onLast().performClick()
        compose.click("Mi lista")
        compose.click("Confirmar")
        compose.waitForIdle()
        val peque = compose.viewModel.state.value.viewerProfiles.single { it.name == "Peque" }
        assertEquals(ViewerAvatar.STAR, peque.avatar)
        // Clicking the list's name before confirming assigns the only existing list to Peque.
        assertEquals(setOf(compose.viewModel.state.value.profiles.single().id), peque.assignedListIds)
        compose.click("Atrás")
        compose.click("⭐  Peque")
        assertEquals(AppScreen.PROFILE_PICKER, compose.viewModel.state.value.screen)

        // A second list on the free tier opens the plans; with no store there are none to buy.
        compose.click("Añadir lista")
        assertEquals(AppScreen.PAYWALL, compose.viewModel.state.value.screen)
        // With no store the paywall shows its load-failure message.
        compose.onNodeWithText("No se pudo cargar.").assertExists()
        compose.click("Cerrar")
        assertEquals(AppScreen.VIEWER_PICKER, compose.viewModel.state.value.screen)
    }
}
