/*
 * Binds the shared billing and test-ads gateways to this activity, starts ad consent and
 * initialization in the background, then renders the Compose root with a view model built from the
 * container. onDestroy unbinds both gateways before calling super.
 */
package com.lormerio.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lormerio.mobile.ui.LormeRioRoot
import com.lormerio.mobile.ui.LormeRioViewModel
import com.lormerio.mobile.ui.LormeRioViewModelFactory
import com.lormerio.mobile.ui.theme.LormeRioTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // LormeRioApplication.onCreate runs before any activity, so the container is already set
        // here.
        val container = (application as LormeRioApplication).container
        container.billing.bind(this)
        container.testAds.bind(this)
        // Runs on lifecycleScope, so the consent flow is cancelled if the activity is destroyed,
        // and setContent does not wait for it.
        lifecycleScope.launch {
            container.testAds.requestConsentAndInitialize(this@MainActivity)
        }

        setContent {
            LormeRioTheme(true) {
                // viewModel() keeps the same instance across configuration changes, so the factory
                // only builds it when none exists yet.
                val viewModel: LormeRioViewModel = viewModel(
                    factory = LormeRioViewModelFactory(container)
                )
                LormeRioRoot(viewModel, container)
            }
        }
    }

    override fun onDestroy() {
        val container = (application as LormeRioApplication).container
        container.billing.unbind(this)
        container.testAds.unbind(this)
        super.onDestroy()
    }
}
