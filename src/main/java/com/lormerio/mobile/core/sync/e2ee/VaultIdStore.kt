/*
 * Contract for loading or creating, adopting and resetting a vault identifier.
 */
package com.lormerio.mobile.core.sync.e2ee

interface VaultIdStore {
    fun loadOrCreate(): ByteArray

    fun adoptRemote(vaultId: ByteArray)

    fun reset()
}
