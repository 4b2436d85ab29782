package com.lormerio.mobile.core.sync

/**
 * The public part of a playlist profile in a vault: its id, its source type ("m3u" or "xtream")
 * and its display name. Addresses and credentials never travel here.
 */
data class AccountSyncProfile(
    val id: String,
    val type: String,
    val name: String,
)
