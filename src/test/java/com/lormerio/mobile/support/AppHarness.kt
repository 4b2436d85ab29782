package com.lormerio.mobile.support

import androidx.test.core.app.ApplicationProvider
import com.lormerio.mobile.AppContainer
import com.lormerio.mobile.LormeRioApplication
import com.lormerio.mobile.core.monetization.AccessLevel
import com.lormerio.mobile.core.monetization.EntitlementState
import com.lormerio.mobile.ui.AppScreen
import com.lormerio.mobile.ui.LormeRioViewModel
import com.lormerio.mobile.ui.LormeRioViewModelFactory

/** The app as LormeRioApplication builds it, and its ViewModel as MainActivity's factory makes it. */
class AppHarness {
    val application: LormeRioApplication = ApplicationProvider.getApplicationContext()
    var container: AppContainer = application.container
        private set
    var viewModel: LormeRioViewModel = newViewModel()
        private set

    /** A restart: a new container over the same preferences and keystore, and a new ViewModel. */
    fun restart() {
        container = AppContainer(application)
        viewModel = newViewModel()
        idleUntil { true }
    }

    /** Paid access, set by test code alone (the store stand-in always answers unpaid). */
    fun grantPremium() = container.monetization.acceptVerifiedEntitlement(
        EntitlementState(AccessLevel.PREMIUM, source = "test", product = "premium_yearly_v2"),
    )

    val state get() = viewModel.state.value

    /** Adds an M3U list through the ViewModel and waits until it is loaded or refused. */
    fun addM3u(name: String, address: String, allowInsecureHttp: Boolean = true) {
        val before = state.profiles.size
        viewModel.addM3u(name, address, allowInsecureHttp)
        idleUntil { !state.isLoading && (state.profiles.size > before || state.error != null || state.screen == AppScreen.PAYWALL) }
    }

    private fun newViewModel() = LormeRioViewModelFactory(container).create(LormeRioViewModel::class.java)
}
