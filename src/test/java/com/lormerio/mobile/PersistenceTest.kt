/*
 * Builds state through the harness, restarts it, and checks that the saved data comes back. That
 * data is two lists, one of them an Xtream account with its password, plus a second viewer with an
 * assigned list. It also covers a favourite, a VOD progress record, and the language and autoplay
 * settings. Premium is granted first because, on the free tier, adding a second list opens the
 * paywall.
 */
package com.lormerio.mobile

import com.lormerio.mobile.core.library.FavoriteMediaKind
import com.lormerio.mobile.core.library.LocalVodProgressRecord
import com.lormerio.mobile.core.library.VodMediaKind
import com.lormerio.mobile.core.model.PlaylistProfile
import com.lormerio.mobile.core.viewer.ViewerAvatar
import com.lormerio.mobile.support.AppHarness
import com.lormerio.mobile.support.ProviderFixture
import com.lormerio.mobile.support.idleUntil
import com.lormerio.mobile.ui.AppScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    @get:Rule
    val provider = ProviderFixture()

    @Test
    fun listsViewersFavouritesProgressAndSettingsSurviveARestart() {
        val app = AppHarness()
        app.grantPremium()
        app.viewModel.finishWelcome()
        app.addM3u("Mi lista", provider.m3uUrl)
        app.viewModel.showAddList()
        app.viewModel.addXtream("Proveedor", provider.server.baseUrl, "demo", "secreto", true)
        // Waits until the Xtream list is added and loading has finished.
        idleUntil { app.state.profiles.size == 2 && !app.state.isLoading }
        val list = app.state.profiles.first()
        app.viewModel.selectProfile(list.id)
        // selectProfile applies asynchronously, so the active profile is polled for.
        idleUntil { app.state.activeProfile == list }
        val movie = app.state.catalog!!.movies.first()
        app.viewModel.showDetails(movie)
        app.viewModel.toggleFavorite()
        idleUntil { app.viewModel.isSelectedFavorite() }
        val viewer = app.state.activeViewer.id
        // Progress is written straight through the local library, 42 of 180 seconds, keyed by
        // list, media kind, movie id and viewer.
        app.container.localLibrary.saveVodProgress(
            list.id,
            LocalVodProgressRecord(movie.id, VodMediaKind.MOVIE, 42, 180, System.currentTimeMillis()),
            viewer,
        )
        assertTrue(app.viewModel.createViewer("Peque", ViewerAvatar.LEAF, setOf(list.id)))
        app.viewModel.setLanguage("pt")
        app.viewModel.setAutoplay(false)

        app.restart()
        // After a restart the app opens on the viewer picker, not on the screen it last showed.
        assertEquals(AppScreen.VIEWER_PICKER, app.state.screen)
        assertEquals(listOf("Mi lista", "Proveedor"), app.state.profiles.map { it.name })
        val xtream = app.state.profiles[1] as PlaylistProfile.Xtream
        // networkAccess() exposes the stored credentials, so the password must come back
        // unchanged.
        assertEquals("secreto", xtream.networkAccess().password)
        assertEquals(listOf("Principal", "Peque"), app.state.viewerProfiles.map { it.name })
        assertEquals(setOf(list.id), app.state.viewerProfiles[1].assignedListIds)
        assertTrue(app.container.localLibrary.isFavorite(list.id, FavoriteMediaKind.MOVIE, movie.id, viewer))
        assertEquals(42, app.container.localLibrary.vodProgress(list.id, VodMediaKind.MOVIE, movie.id, viewer)!!.positionSeconds)
        assertEquals("pt", app.state.settings.language)
        assertFalse(app.state.settings.autoplayNextEpisode)
    }
}
