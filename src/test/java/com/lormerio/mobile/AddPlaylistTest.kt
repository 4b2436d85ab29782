package com.lormerio.mobile

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.lormerio.mobile.support.ProviderFixture
import com.lormerio.stubs.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddPlaylistTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var provider: ProviderFixture

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        provider = ProviderFixture()
    }

    @After
    fun tearDown() = provider.close()

    @Test
    fun anM3uLinkLoadsLiveMoviesAndSeriesIntoTheLibrary() {
        compose.onNodeWithText("Continuar sin cuenta").performClick()
        compose.onNodeWithText("Nombre de la lista").performTextInput("Mi lista")
        compose.onNodeWithText("Dirección M3U").performTextInput(provider.m3uUrl)
        compose.onNodeWithText("Permitir HTTP sin cifrar").performClick()
        compose.onNodeWithText("Añadir y cargar").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Canal Uno")).fetchSemanticsNodes().isNotEmpty() }
        val library = compose.onNode(hasScrollAction())
        library.performScrollToNode(hasText("Película Dos"))
        library.performScrollToNode(hasText("Mi Serie"))
        compose.onNodeWithText("Mi Serie").performClick()
        compose.onNodeWithText("Episodios: 2").assertExists()
    }
}
