/*
 * Tracks whether the system's default network has internet access and has been validated, and
 * pushes each change to at most one listener. The connectivity callback re-reads the active
 * network on every event, and publish drops repeats, so the listener only sees transitions.
 * Calling close detaches the listener and unregisters the callback.
 */
package com.lormerio.mobile.feature.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class AndroidValidatedNetworkMonitor(
    context: Context,
) : ValidatedNetworkMonitor {
    @Volatile
    private var listener: ((Boolean) -> Unit)? = null
    private val connectivityManager = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)!!
    @Volatile
    private var currentValidated = readValidatedNetwork()
    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Every event re-reads the default network instead of trusting the passed network, so the
        // published state always reflects whichever network is the default.
        override fun onAvailable(network: Network) {
            publish(readValidatedNetwork())
        }

        override fun onLost(network: Network) {
            publish(readValidatedNetwork())
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            publish(readValidatedNetwork())
        }

        override fun onUnavailable() {
            publish(false)
        }
    }
    /**
     * This is declared after callback so that the callback exists before registration; a failed
     * registration leaves this false and close skips unregistering.
     */
    private var registered = runCatching {
        connectivityManager.registerDefaultNetworkCallback(callback)
    }.isSuccess

    override val isValidated: Boolean
        get() = currentValidated

    override fun setListener(listener: ((Boolean) -> Unit)?) {
        this.listener = listener
    }

    override fun close() {
        listener = null
        if (registered) {
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            registered = false
        }
    }

    /**
     * It returns false when there is no active network or no capabilities for it, and requires
     * both INTERNET and VALIDATED.
     */
    private fun readValidatedNetwork(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Unchanged values are dropped, so repeated onCapabilitiesChanged calls that still read true
     * notify nothing.
     */
    private fun publish(validated: Boolean) {
        if (validated == currentValidated) return
        currentValidated = validated
        listener?.invoke(validated)
    }
}
