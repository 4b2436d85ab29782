// Stand-in for the device's AndroidKeyStore, which Robolectric lacks (KeyStore.getInstance("AndroidKeyStore")
// fails there): a JCA provider under that name holding AES keys in memory, made by an AES KeyGenerator
// that takes KeyGenParameterSpec and stores the key under its alias. The start and the tests call
// install() before the app's first encrypted write; see README.
package com.lormerio.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for the device keystore") {
    /**
     * Keys live only in this provider instance's memory, so they last as long as the registered
     * instance does, whereas the device keystore keeps them across processes and restarts.
     */
    private val secretKeys = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(SpiService("KeyStore", NAME) { Store() })
        putService(SpiService("KeyGenerator", "AES") { AesGenerator() })
    }

    private inner class SpiService(type: String, algorithm: String, private val create: () -> Any) :
        Service(this@AndroidKeyStoreStandIn, type, algorithm, AndroidKeyStoreStandIn::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
        override fun engineContainsAlias(alias: String): Boolean = secretKeys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            secretKeys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(secretKeys.keys.toList())
        override fun engineSize(): Int = secretKeys.size
        override fun engineIsKeyEntry(alias: String): Boolean = secretKeys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Gives null, where the device keystore reports the entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            secretKeys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("Only secret keys are kept")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are created by the KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("No certificates are kept")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The keystore is not exported")
    }

    private inner class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw IllegalArgumentException("A KeyGenParameterSpec is required")
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom) =
            throw IllegalStateException("A KeyGenParameterSpec is required")

        override fun engineInit(keysize: Int, random: SecureRandom) =
            throw IllegalStateException("A KeyGenParameterSpec is required")

        /**
         * Only the spec's alias and key size are used here. Purposes, block modes, padding and
         * user-authentication rules, which the device keystore enforces, are ignored. The key's
         * raw bytes also stay readable through getEncoded, which the device keystore withholds.
         */
        override fun engineGenerateKey(): SecretKey {
            val current = checkNotNull(spec) { "Not initialized" }
            val size = current.keySize.takeIf { it > 0 } ?: 256
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            secretKeys[current.keystoreAlias] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Registers the stand-in unless this class loader's one is already there. */
        @JvmStatic
        fun install() {
            if (Security.getProvider(NAME)?.javaClass != AndroidKeyStoreStandIn::class.java) {
                Security.removeProvider(NAME)
                Security.addProvider(AndroidKeyStoreStandIn())
            }
        }
    }
}
