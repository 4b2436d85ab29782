/*
 * Holds byte and timeout limits for provider network clients, and rejects out-of-range values when
 * constructed.
 */
package com.lormerio.mobile.core.network

data class ProviderClientLimits(
    val maximumPlaylistBytes: Long = 8L * 1024L * 1024L,
    val connectTimeoutSeconds: Long = 12,
    val readTimeoutSeconds: Long = 30,
    val writeTimeoutSeconds: Long = 15,
    val callTimeoutSeconds: Long = 45,
) {
    init {
        // The playlist cap must lie between 1 KiB and 32 MiB; the default is 8 MiB.
        require(maximumPlaylistBytes in 1_024L..32L * 1_024L * 1_024L)
        require(connectTimeoutSeconds in 1..60)
        require(readTimeoutSeconds in 1..120)
        require(writeTimeoutSeconds in 1..60)
        require(callTimeoutSeconds in 1..180)
    }
}
