/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric does not have: a JCA provider
 * named "AndroidKeyStore" with an in-memory key store and an AES KeyGenerator that takes a
 * KeyGenParameterSpec and stores the generated key under the spec's alias. The keys are plain
 * JCE AES keys, so the app's AES/GCM ciphers run on the JVM's own provider. The start class and
 * the tests register it, as the host's part.
 */
package com.zalvato.threeendapp.standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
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

class StandInAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = ENTRIES[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (ENTRIES.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            ENTRIES[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            ENTRIES.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(ENTRIES.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = ENTRIES.containsKey(alias)
        override fun engineSize(): Int = ENTRIES.size
        override fun engineIsKeyEntry(alias: String): Boolean = ENTRIES.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom) {
            throw IllegalStateException("KeyGenParameterSpec required")
        }

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Read by name: a spec from another Robolectric sandbox is another class of that name.
            require(params.javaClass.name == KeyGenParameterSpec::class.java.name) { "KeyGenParameterSpec required" }
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
            if (random != null) this.random = random
        }

        override fun engineInit(keysize: Int, random: SecureRandom) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val alias = checkNotNull(alias) { "not initialised" }
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            ENTRIES[alias] = key
            return key
        }
    }

    companion object {
        private val ENTRIES = ConcurrentHashMap<String, SecretKey>()

        /** Registers the provider (once per JVM) and forgets every key, as a fresh device would. */
        @JvmStatic
        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StandInAndroidKeyStore())
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.let { store ->
                store.aliases().toList().forEach(store::deleteEntry)
            }
        }
    }
}
