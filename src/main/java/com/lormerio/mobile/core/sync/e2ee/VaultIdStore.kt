package com.lormerio.mobile.core.sync.e2ee

internal interface VaultIdStore {
    fun loadOrCreate(): ByteArray

    fun adoptRemote(vaultId: ByteArray)

    fun reset()
}
