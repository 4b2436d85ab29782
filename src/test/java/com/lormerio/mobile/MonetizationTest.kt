/*
 * Checks the monetization controller's trial and paid-entitlement rules with a manually advanced
 * clock and a trial store backed by the application context. Each controller() call builds a new
 * controller over the same store, so a fresh one shows what was persisted. The clock lambda reads
 * now at each call, so advancing now moves time for an existing controller once refreshLocalClock
 * runs.
 */
package com.lormerio.mobile

import androidx.test.core.app.ApplicationProvider
import com.lormerio.mobile.core.monetization.AccessLevel
import com.lormerio.mobile.core.monetization.AndroidTrialStateStore
import com.lormerio.mobile.core.monetization.EntitlementState
import com.lormerio.mobile.core.monetization.MonetizationController
import com.lormerio.mobile.core.monetization.TrialEligibility
import com.lormerio.mobile.core.monetization.TrialStartRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MonetizationTest {
    /**
     * Fixed epoch milliseconds; the tests add to it instead of sleeping.
     */
    private var now = 1_800_000_000_000L
    private val store = AndroidTrialStateStore(ApplicationProvider.getApplicationContext())
    private fun controller() = MonetizationController(store, nowMillis = { now })
    /**
     * The one request that passes every check; each refused case below differs from it in exactly
     * one field.
     */
    private val request = TrialStartRequest(
        selectedProduct = "premium_lifetime_v2",
        accountEligibility = TrialEligibility.ELIGIBLE,
        storeEligibility = TrialEligibility.ELIGIBLE,
        accountConfirmed = true,
        userConfirmed = true,
        verifiedLifetimePreview = true,
    )

    @Test
    fun theLifetimePreviewStartsOnlyBehindEveryCheckAndExpiresAfterSevenDays() {
        val controller = controller()
        for (refused in listOf(
            request.copy(selectedProduct = "premium_yearly_v2"),
            request.copy(userConfirmed = false),
            request.copy(verifiedLifetimePreview = false),
            request.copy(accountConfirmed = false),
            request.copy(accountEligibility = TrialEligibility.UNKNOWN),
            request.copy(storeEligibility = TrialEligibility.INELIGIBLE),
        )) {
            // Every refusal must throw IllegalArgumentException and leave access at FREE.
            assertThrows(IllegalArgumentException::class.java) { controller.acceptVerifiedLifetimePreview(refused) }
            assertEquals(AccessLevel.FREE, controller.entitlement.value.access)
        }
        controller.acceptVerifiedLifetimePreview(request)
        assertEquals(AccessLevel.TRIAL, controller.entitlement.value.access)
        // 604_800_000 ms is 7 × 24 × 3,600 × 1,000, seven days after acceptance.
        assertEquals(now + 604_800_000L, controller.entitlement.value.expiresAtEpochMs)

        // Claimed once: asking again later never restarts the window, and a new controller reads it.
        now += 604_799_999L
        controller.acceptVerifiedLifetimePreview(request)
        controller.refreshLocalClock()
        assertEquals(AccessLevel.TRIAL, controller().entitlement.value.access)
        // Now is exactly at the expiry time, which counts as expired both for the live controller
        // and for a freshly built one.
        now += 1
        controller.refreshLocalClock()
        assertEquals(AccessLevel.EXPIRED, controller.entitlement.value.access)
        assertEquals(AccessLevel.EXPIRED, controller().entitlement.value.access)
    }

    @Test
    fun onlyAVerifiedPaidEntitlementForAKnownProductIsAccepted() {
        val controller = controller()
        // Refused cases: an unpaid access level, a missing source, and a product the controller
        // does not recognise.
        for (refused in listOf(
            EntitlementState(AccessLevel.FREE, source = "play", product = "premium_yearly_v2"),
            EntitlementState(AccessLevel.EXPIRED, source = "play", product = "premium_yearly_v2"),
            EntitlementState(AccessLevel.PREMIUM, source = null, product = "premium_yearly_v2"),
            EntitlementState(AccessLevel.PREMIUM, source = "play", product = "premium_forever"),
        )) {
            assertThrows(IllegalArgumentException::class.java) { controller.acceptVerifiedEntitlement(refused) }
        }
        // After all four refusals the state is still exactly the FREE constant.
        assertEquals(EntitlementState.FREE, controller.entitlement.value)
        val premium = EntitlementState(AccessLevel.PREMIUM, source = "play", product = "premium_monthly_v2")
        controller.acceptVerifiedEntitlement(premium)
        assertEquals(premium, controller.entitlement.value)
        // A paid entitlement is not re-derived from the local trial clock.
        controller.refreshLocalClock()
        assertEquals(premium, controller.entitlement.value)
    }
}
