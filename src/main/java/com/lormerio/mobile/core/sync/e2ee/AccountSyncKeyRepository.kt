/*
 * Sets out how the sync key is stored: load may give null, loadOrCreate returns a non-null key or
 * throws, importRecoveryCode reports its outcome as a Boolean, and reset takes no input and
 * returns nothing.
 */
package com.lormerio.mobile.core.sync.e2ee

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface AccountSyncKeyRepository {
    /**
     * Declares no checked exceptions, unlike the two methods below, and signals absence by
     * returning null.
     */
    fun load(): AccountSyncKey?

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun loadOrCreate(): AccountSyncKey

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Declares the same exception set as loadOrCreate, so a failure can show up either as false or
     * as one of those exceptions.
     */
    fun importRecoveryCode(recoveryCode: String): Boolean

    fun reset()
}
