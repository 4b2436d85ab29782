package com.lormerio.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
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

    private fun systemBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun theProfileScreenSetsLanguageAndAutoplayAndSwitchesListOrViewer() {
        compose.addM3uList(provider)
        compose.click("Perfil")
        assertEquals(AppScreen.PROFILE, compose.viewModel.state.value.screen)
        compose.click("FR")
        compose.waitForIdle()
        assertEquals("fr", compose.viewModel.state.value.settings.language)
        compose.click("Siguiente episodio")
        compose.waitForIdle()
        assertFalse(compose.viewModel.state.value.settings.autoplayNextEpisode)
        compose.click("Cambiar de lista")
        assertEquals(AppScreen.PROFILE_PICKER, compose.viewModel.state.value.screen)
        systemBack()
        assertEquals(AppScreen.VIEWER_PICKER, compose.viewModel.state.value.screen)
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
}
