/*
 * Feeds the add-list path one refused source at a time and checks the error each one produces,
 * with no list ever kept; an Xtream account with a wrong password follows. Each case is a triple
 * of name, URL and addM3u's boolean third argument, paired with the expected error.
 */
package com.lormerio.mobile

import com.lormerio.mobile.support.AppHarness
import com.lormerio.mobile.support.ProviderFixture
import com.lormerio.mobile.support.idleUntil
import com.lormerio.mobile.ui.SafeUiError
import com.lormerio.stubs.IptvProviderServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistErrorsTest {
    @get:Rule
    val provider = ProviderFixture()

    @Test
    fun eachRefusedSourceShowsItsErrorAndKeepsNoList() {
        val app = AppHarness()
        val closed = IptvProviderServer(provider.root).apply { close() }
        val cases = listOf(
            Triple("", provider.m3uUrl, true) to SafeUiError.INVALID_SOURCE,
            Triple("Lista", "no es una dirección", true) to SafeUiError.INVALID_SOURCE,
            Triple("Lista", provider.m3uUrl, false) to SafeUiError.INSECURE_SOURCE,
            Triple("Lista", "${provider.server.baseUrl}/live/demo/mala/Canal_Uno.ts", true) to SafeUiError.ACCESS_DENIED,
            Triple("Lista", "${closed.baseUrl}/playlist.m3u", true) to SafeUiError.NETWORK,
            Triple("Lista", "${provider.server.baseUrl}/not-a-playlist.txt", true) to SafeUiError.INVALID_PLAYLIST,
        )
        for ((input, expected) in cases) {
            app.addM3u(input.first, input.second, input.third)
            // The URL serves as the assertion message, so a failure names its case.
            assertEquals(input.second, expected, app.state.error)
            assertTrue(app.state.profiles.isEmpty())
        }
        // An Xtream account with a wrong password is refused by the provider.
        app.viewModel.addXtream("Proveedor", provider.server.baseUrl, "demo", "mala", true)
        idleUntil { !app.state.isLoading }
        assertEquals(SafeUiError.ACCESS_DENIED, app.state.error)
    }
}
