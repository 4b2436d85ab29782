/*
 * Drives LormeRioViewModel through AppHarness, with no Compose rule, to check the free tier's list
 * rules. One list can be added, refreshed and deleted, and asking for a second one opens the
 * paywall. When several lists are stored and no free choice is saved, the user must pick one, and
 * the pick is kept as freeActiveListId.
 */
package com.lormerio.mobile

import com.lormerio.mobile.core.library.FavoriteMediaKind
import com.lormerio.mobile.core.library.LocalFavoriteRecord
import com.lormerio.mobile.core.model.PlaylistProfile
import com.lormerio.mobile.core.security.SecurePlaylistProfileStore
import com.lormerio.mobile.support.AppHarness
import com.lormerio.mobile.support.ProviderFixture
import com.lormerio.mobile.support.idleUntil
import com.lormerio.mobile.ui.AppScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListsAndLimitsTest {
    @get:Rule
    val provider = ProviderFixture()

    @Test
    fun theFreeTierKeepsOneListWhichCanBeRefreshedAndDeleted() {
        val app = AppHarness()
        app.viewModel.finishWelcome()
        app.addM3u("Mi lista", provider.m3uUrl)
        // single() fails the test unless exactly one profile was stored.
        val list = app.state.profiles.single()
        assertEquals(AppScreen.LIBRARY, app.state.screen)
        assertEquals(list, app.state.activeProfile)
        // The served playlist starts with two live channels; the refresh below expects three.
        assertEquals(2, app.state.catalog!!.live.size)

        // A second list on the free tier leads to the paywall.
        app.viewModel.showAddList()
        assertEquals(AppScreen.PAYWALL, app.state.screen)

        // The picker offers the list, and choosing it opens the library.
        app.viewModel.showProfilePicker()
        assertEquals(listOf(list), app.state.visibleProfiles)
        app.viewModel.selectProfile(list.id)
        assertEquals(AppScreen.LIBRARY, app.state.screen)

        // Refresh reloads the catalog from the provider.
        File(provider.root, "playlist.m3u").appendText("\n#EXTINF:-1 group-title=\"Noticias\",Canal Tres\nlive/Canal_Dos.ts\n")
        app.viewModel.refresh()
        // Refresh is asynchronous, so the test waits on state instead of asserting at once.
        idleUntil { app.state.catalog!!.live.size == 3 }

        // Deleting the active list removes its data and sends the user to add a list.
        app.container.localLibrary.saveFavorite(list.id, LocalFavoriteRecord(app.state.catalog!!.live[0].id, FavoriteMediaKind.LIVE))
        app.viewModel.deleteActiveProfile()
        idleUntil { app.state.profiles.isEmpty() && !app.state.isLoading }
        assertEquals(AppScreen.ADD_LIST, app.state.screen)
        assertTrue(app.container.localLibrary.snapshot().lists.isEmpty())
        // Deleting the list also clears the saved free-tier choice.
        assertNull(app.container.settings.settings.value.freeActiveListId)
    }

    @Test
    fun withSeveralListsAndNoFreeChoiceTheFreeTierMustPickOne() {
        AppHarness()
        // Both M3U profiles use the same URL and differ only by id and name.
        val stored = listOf("p_uno", "p_dos").map { PlaylistProfile.M3u(it, it, provider.m3uUrl, allowInsecureHttp = true) }
        SecurePlaylistProfileStore(org.robolectric.RuntimeEnvironment.getApplication()).replaceAll(stored)
        // restart() makes the new harness load the two stored profiles with no free choice saved.
        val app = AppHarness().apply { restart() }
        assertTrue(app.state.freeListSelectionRequired)
        // Until a list is chosen, no profile is visible.
        assertTrue(app.state.visibleProfiles.isEmpty())
        app.viewModel.selectProfile("p_dos")
        // Selecting p_dos loads its catalog; the test waits for it before checking the saved
        // choice.
        idleUntil { app.state.catalog != null }
        assertFalse(app.state.freeListSelectionRequired)
        assertEquals(listOf("p_dos"), app.state.visibleProfiles.map { it.id })
        assertEquals("p_dos", app.container.settings.settings.value.freeActiveListId)
    }
}
