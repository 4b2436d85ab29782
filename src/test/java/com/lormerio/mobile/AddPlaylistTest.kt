/*
 * Drives MainActivity with Robolectric and the Compose test rule to add a playlist served by
 * ProviderFixture, once as an M3U link and once as an Xtream account, then checks that live, movie
 * and series entries reach the library.
 */
package com.lormerio.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.lormerio.mobile.support.ProviderFixture
import com.lormerio.mobile.support.addM3uList
import com.lormerio.mobile.support.click
import com.lormerio.mobile.support.exists
import com.lormerio.mobile.support.runUntil
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddPlaylistTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * ProviderFixture supplies the server base URL and the request log that the tests read.
     */
    @get:Rule
    val provider = ProviderFixture()

    @Test
    fun anM3uLinkLoadsLiveMoviesAndSeriesIntoTheLibrary() {
        compose.addM3uList(provider)
        // Opening a movie and going back first shows the movie section loaded before the series
        // check.
        compose.click("Película Dos")
        compose.click("Atrás")
        compose.click("Mi Serie")
        compose.onNodeWithText("Episodios: 2").assertExists()
    }

    @Test
    fun anXtreamAccountLoadsItsCatalogFromGetPhp() {
        compose.click("Continuar sin cuenta")
        compose.click("Compatibilidad Xtream Codes")
        compose.onNodeWithText("Nombre de la lista").performTextInput("Proveedor")
        compose.onNodeWithText("Servidor").performTextInput(provider.server.baseUrl)
        compose.onNodeWithText("Usuario").performTextInput("demo")
        compose.onNodeWithText("Contraseña").performTextInput("secreto")
        compose.click("Permitir HTTP sin cifrar")
        compose.click("Añadir y cargar")
        // Loading is asynchronous, so the test waits for a live channel before navigating.
        compose.runUntil { compose.exists("Canal Uno") }
        compose.click("Mi Serie")
        compose.onNodeWithText("Episodios: 2").assertExists()
        // Proves the catalog was fetched through the get.php endpoint, not only that the screen
        // shows it.
        assertTrue(provider.server.requests.any { it.path == "/get.php" })
    }
}
