/*
 * Tests the paywall and the soft upsell through the view model harness, where no store is
 * reachable. The first test expects no offerings, no plan selection, a not-configured purchase and
 * FREE access. The second test counts section changes and active navigation seconds to find when
 * the upsell appears.
 */
package com.lormerio.mobile

import com.lormerio.mobile.core.monetization.AccessLevel
import com.lormerio.mobile.core.monetization.PurchaseResult
import com.lormerio.mobile.support.AppHarness
import com.lormerio.mobile.support.ProviderFixture
import com.lormerio.mobile.support.idleUntil
import com.lormerio.mobile.ui.AppScreen
import com.lormerio.mobile.ui.LibrarySection
import com.lormerio.mobile.ui.SafeUiError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    @get:Rule
    val provider = ProviderFixture()

    @Test
    fun withoutAStoreThePaywallOffersNothingAndAnswersUnpaid() {
        val app = AppHarness()
        app.viewModel.finishWelcome()
        app.addM3u("Mi lista", provider.m3uUrl)
        app.viewModel.showAddList()
        assertEquals(AppScreen.PAYWALL, app.state.screen)
        assertTrue(app.state.offerings.isEmpty())

        app.viewModel.selectPlan("premium_yearly_v2")
        // Selecting a plan that is not among the empty offerings leaves the selection null.
        assertNull(app.state.selectedProduct)
        app.viewModel.purchaseSelectedPlan()
        // With no Play Store the billing client keeps reconnecting until its time limit, then
        // restore answers unpaid.
        app.viewModel.restorePurchases()
        // The raised step budget covers the reconnecting described in the comment above.
        idleUntil(maxSteps = 10_000) { app.state.error != null }
        assertEquals(SafeUiError.PURCHASE_NOT_CONFIGURED, app.state.error)
        // Calling the purchases service directly also gives NotConfigured, apart from the view
        // model.
        assertEquals(PurchaseResult.NotConfigured, runBlocking { app.container.monetization.purchases.purchase("premium_yearly_v2", null) })
        assertEquals(AccessLevel.FREE, app.state.entitlement.access)

        app.viewModel.dismissPaywall()
        assertEquals(AppScreen.VIEWER_PICKER, app.state.screen)
        // Subscriptions are managed through the store only for a premium entitlement.
        assertFalse(runBlocking { app.container.monetization.purchases.manageSubscription() })
    }

    @Test
    fun theSoftUpsellComesAfterActiveNavigationAndOpensThePlans() {
        val app = AppHarness()
        app.viewModel.finishWelcome()
        app.addM3u("Mi lista", provider.m3uUrl)
        // Six section changes cycle through the first four sections; after 239 active seconds the
        // upsell is still hidden, and the 240th second shows it.
        repeat(6) { app.viewModel.setSection(LibrarySection.entries[it % 4]) }
        repeat(239) { app.viewModel.onActiveNavigationSecond() }
        assertFalse(app.state.softUpsellVisible)
        app.viewModel.onActiveNavigationSecond()
        assertTrue(app.state.softUpsellVisible)
        app.viewModel.openPlansFromSoftUpsell()
        assertEquals(AppScreen.PAYWALL, app.state.screen)
        assertFalse(app.state.softUpsellVisible)

        // Shown once per session.
        repeat(6) { app.viewModel.setSection(LibrarySection.HOME) }
        app.viewModel.showProfile()
        // Six more section changes and 240 seconds, the same counts that showed it before, now
        // leave it hidden.
        repeat(240) { app.viewModel.onActiveNavigationSecond() }
        assertFalse(app.state.softUpsellVisible)
    }
}
