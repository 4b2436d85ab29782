/*
 * Tests how viewers limit which lists are shown, driving the app through AppHarness with the
 * provider fixture's playlist. Two lists are added first, then a child viewer is created,
 * reassigned and finally deleted. Each step waits with idleUntil for the state to settle before
 * asserting on it.
 */
package com.lormerio.mobile

import com.lormerio.mobile.core.viewer.ViewerAvatar
import com.lormerio.mobile.core.viewer.ViewerProfile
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
class ViewersTest {
    @get:Rule
    val provider = ProviderFixture()

    @Test
    fun aViewerSeesOnlyTheListsAssignedToIt() {
        val app = AppHarness()
        app.grantPremium()
        app.viewModel.finishWelcome()
        app.addM3u("Lista A", provider.m3uUrl)
        app.viewModel.showAddList()
        app.addM3u("Lista B", provider.m3uUrl)
        // Destructures the two lists added above, in the order the state holds them.
        val (a, b) = app.state.profiles

        app.viewModel.showViewerManager()
        assertTrue(app.viewModel.createViewer("Peque", ViewerAvatar.STAR, setOf(a.id)))
        // A viewer assigned an id that matches no list is refused, so only one non-primary viewer
        // exists afterwards.
        assertFalse(app.viewModel.createViewer("Otro", ViewerAvatar.STAR, setOf("p_desconocida")))
        val child = app.state.viewerProfiles.single { !it.isPrimary }
        app.viewModel.selectViewer(child.id)
        // Selecting a viewer updates the state asynchronously, so the test waits before reading
        // the screen.
        idleUntil { app.state.activeViewer == child }
        assertEquals(AppScreen.PROFILE_PICKER, app.state.screen)
        assertEquals(listOf(a), app.state.visibleProfiles)
        // List b is not assigned to the child, so selecting it leaves the app on the picker.
        app.viewModel.selectProfile(b.id)
        assertEquals(AppScreen.PROFILE_PICKER, app.state.screen)

        assertTrue(app.viewModel.updateViewer(child.id, "Peque", ViewerAvatar.MOON, setOf(b.id)))
        // After reassignment the visible lists switch from a to b only.
        idleUntil { app.state.visibleProfiles == listOf(b) }
        app.viewModel.selectProfile(b.id)
        assertEquals(b, app.state.activeProfile)

        // Deleting one of two lists leaves the other, so the viewer picker opens.
        app.viewModel.selectViewer(ViewerProfile.PRIMARY_ID)
        idleUntil { app.state.visibleProfiles == listOf(a, b) }
        app.viewModel.selectProfile(a.id)
        idleUntil { app.state.activeProfile == a }
        app.viewModel.deleteActiveProfile()
        idleUntil { app.state.profiles == listOf(b) && !app.state.isLoading }
        // Afterwards only list b remains, and the screen goes to the viewer picker.
        assertEquals(AppScreen.VIEWER_PICKER, app.state.screen)

        assertTrue(app.viewModel.deleteViewer(child.id))
        idleUntil { app.state.viewerProfiles == listOf(ViewerProfile.PRIMARY) }
        // The primary viewer cannot be deleted.
        assertFalse(app.viewModel.deleteViewer(ViewerProfile.PRIMARY_ID))
    }
}
