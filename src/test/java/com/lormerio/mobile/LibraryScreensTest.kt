/*
 * Exercises the library screens of MainActivity: section tabs filter entries, details show
 * recommendations, episodes and a favourite toggle, and a refresh keeps an open series selected.
 * Tests read LormeRioViewModel state through the viewModel helper and write favourites straight
 * into the container's local library to reach the favourite limit, then check the refusal both in
 * state and on screen.
 */
package com.lormerio.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.lormerio.mobile.core.library.FavoriteMediaKind
import com.lormerio.mobile.core.library.LocalFavoriteRecord
import com.lormerio.mobile.core.model.CanonicalSyncIds
import com.lormerio.mobile.core.model.MediaKind
import com.lormerio.mobile.support.ProviderFixture
import com.lormerio.mobile.support.addM3uList
import com.lormerio.mobile.support.click
import com.lormerio.mobile.support.container
import com.lormerio.mobile.support.exists
import com.lormerio.mobile.support.runUntil
import com.lormerio.mobile.support.viewModel
import com.lormerio.mobile.ui.LibrarySection
import com.lormerio.mobile.ui.SafeUiError
import com.lormerio.mobile.ui.SelectedContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val provider = ProviderFixture()

    @Test
    fun sectionsShowTheirEntriesWithPostersOrPlaceholders() {
        compose.addM3uList(provider)
        // Waits for both a "C" node and Canal Uno's poster description, since the poster can
        // appear after the text; runCatching turns a missing node into false instead of failing
        // the test.
        compose.runUntil { compose.exists("C") && runCatching { compose.onNodeWithContentDescription("Carátula de Canal Uno").assertExists() }.isSuccess }
        compose.click("Películas")
        // Checks the view model's section as well as what is shown, so the tab switch is proven in
        // state.
        assertEquals(LibrarySection.MOVIES, compose.viewModel.state.value.section)
        // Each section check pairs an entry that must appear with one from the previous section
        // that must not.
        assertTrue(compose.exists("Película Uno") && !compose.exists("Canal Uno"))
        compose.click("Series")
        assertTrue(compose.exists("Mi Serie") && !compose.exists("Película Uno"))
        compose.click("TV en directo")
        assertTrue(compose.exists("Canal Dos") && !compose.exists("Mi Serie"))
        compose.click("Inicio")
        assertTrue(compose.exists("Canal Uno"))
    }

    @Test
    fun detailsOfferRecommendationsEpisodesAndFavourites() {
        compose.addM3uList(provider)
        compose.click("Película Uno")
        compose.onNodeWithText("También te puede gustar").assertExists()
        assertTrue(compose.exists("Película Dos"))
        // The favourite is saved asynchronously, so each click is followed by a wait for the
        // button label to flip.
        compose.click("Favorito")
        compose.runUntil { compose.exists("Quitar de favoritos") }
        compose.click("Quitar de favoritos")
        compose.runUntil { compose.exists("Favorito") }

        compose.click("Atrás")
        compose.click("Mi Serie")
        assertTrue(compose.exists("Mi Serie S01E01") && compose.exists("Mi Serie S01E02"))
        // A refresh of the list keeps the series open on its details.
        val series = (compose.viewModel.state.value.selected as SelectedContent.Series).series
        compose.viewModel.refresh()
        // Waiting for loading to end makes the comparison use the reloaded state, not the state
        // before the refresh.
        compose.runUntil { !compose.viewModel.state.value.isLoading }
        assertEquals(series, (compose.viewModel.state.value.selected as SelectedContent.Series).series)

        // With the list's 200 favourites stored, one more is refused.
        val state = compose.viewModel.state.value
        // The index makes each filler id distinct, so all 200 records count; the identity metadata
        // is the same for every one.
        repeat(200) { index ->
            val ref = CanonicalSyncIds.forM3u(MediaKind.MOVIE, "relleno-$index", com.lormerio.mobile.core.model.M3uIdentityMetadata("x"))
            // Uses the state captured before the loop; the !! fails the test if no profile is
            // active.
            compose.container.localLibrary.saveFavorite(state.activeProfile!!.id, LocalFavoriteRecord(ref, FavoriteMediaKind.MOVIE), state.activeViewer.id)
        }
        compose.click("Favorito")
        // The refusal shows up as the FAVORITE_LIMIT error in view model state.
        compose.runUntil { compose.viewModel.state.value.error == SafeUiError.FAVORITE_LIMIT }
        // After the refused add, the button must not have switched to its removal label.
        assertFalse(compose.exists("Quitar de favoritos"))
    }
}
