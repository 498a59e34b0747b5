// Stands in for Android's hardware-backed "AndroidKeyStore" JCA provider, which Robolectric lacks.
// It keeps AES keys in memory under their aliases: KeyGenerator "AES" with a KeyGenParameterSpec,
// KeyStore "AndroidKeyStore" (load, getKey, containsAlias, deleteEntry, aliases) and
// SecretKeyFactory "AES" (getKeySpec to KeyInfo), as DraftStore and NativeSecrets call them.
// The start and the tests call AndroidKeyStoreStandIn.install(); the app's main code never does.
package org.fenvirex.host

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    /** Registers a fresh provider with no keys, replacing one left by an earlier test. */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(Store())
    }

    /** An AES key kept by the stand-in, with the spec it was generated under. */
    private class StoredKey(val spec: KeyGenParameterSpec, private val bytes: ByteArray, val created: Date) : SecretKey {
        override fun getAlgorithm() = KeyProperties.KEY_ALGORITHM_AES
        override fun getFormat() = "RAW"
        /**
         * Returns the raw key bytes, unlike the Android keystore, whose keys give null from
         * getEncoded and never leave it. No Cipher is registered here, so the spec's
         * authentication and validity rules are not enforced when the key is used.
         */
        override fun getEncoded(): ByteArray = bytes.copyOf()
    }

    private class Store : Provider(NAME, "1.0", "stand-in for the Android keystore") {
        private val stored = LinkedHashMap<String, StoredKey>()

        init {
            putService(service("KeyStore", NAME) { Entries(stored) })
            putService(service("KeyGenerator", KeyProperties.KEY_ALGORITHM_AES) { Generator(stored) })
            putService(service("SecretKeyFactory", KeyProperties.KEY_ALGORITHM_AES) { Factory() })
        }

        private fun service(type: String, algorithm: String, create: () -> Any) =
            object : Service(this, type, algorithm, javaClass.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
            }
    }

    private class Generator(private val keys: MutableMap<String, StoredKey>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("A KeyGenParameterSpec is required")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            require(params is KeyGenParameterSpec) { "A KeyGenParameterSpec is required" }
            val size = if (params.keySize == -1) 256 else params.keySize
            require(size in setOf(128, 192, 256)) { "Unsupported AES key size $size" }
            spec = params
            random?.let { this.random = it }
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("A KeyGenParameterSpec is required")

        override fun engineGenerateKey(): SecretKey {
            val params = checkNotNull(spec) { "Not initialized" }
            val bytes = ByteArray((if (params.keySize == -1) 256 else params.keySize) / 8).also(random::nextBytes)
            return StoredKey(params, bytes, Date()).also { synchronized(keys) { keys[params.keystoreAlias] = it } }
        }
    }

    private class Entries(private val keys: MutableMap<String, StoredKey>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "The Android keystore loads from no stream" }
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = synchronized(keys) { keys[alias] }
        override fun engineContainsAlias(alias: String) = synchronized(keys) { alias in keys }
        override fun engineDeleteEntry(alias: String) { synchronized(keys) { keys.remove(alias) } }
        override fun engineAliases(): Enumeration<String> = synchronized(keys) { Collections.enumeration(keys.keys.toList()) }
        override fun engineSize() = synchronized(keys) { keys.size }
        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = synchronized(keys) { keys[alias]?.created }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * Importing a key throws here, whereas the Android keystore accepts imported keys through
         * setEntry with a KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made with KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made with KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("No certificates")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The Android keystore stores to no stream")
    }

    private class Factory : SecretKeyFactorySpi() {
        override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey =
            throw UnsupportedOperationException("Keys are made with KeyGenerator")

        override fun engineTranslateKey(key: SecretKey): SecretKey {
            require(key is StoredKey) { "Not a keystore key" }
            return key
        }

        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>): KeySpec {
            require(key is StoredKey && keySpec == KeyInfo::class.java) { "Only KeyInfo of keystore keys" }
            val spec = key.spec
            // Always reports the key as outside secure hardware at the software security level,
            // whereas Android reports what the device actually provides.
            return KeyInfo(
                spec.keystoreAlias, false, KeyProperties.ORIGIN_GENERATED, key.encoded.size * 8,
                spec.keyValidityStart, spec.keyValidityForOriginationEnd, spec.keyValidityForConsumptionEnd,
                spec.purposes, spec.encryptionPaddings, spec.signaturePaddings,
                if (spec.isDigestsSpecified) spec.digests else emptyArray(), spec.blockModes,
                spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds,
                spec.userAuthenticationType, false, spec.isUserAuthenticationValidWhileOnBody,
                spec.isUnlockedDeviceRequired, spec.isUserPresenceRequired, spec.isInvalidatedByBiometricEnrollment,
                spec.isUserConfirmationRequired, KeyProperties.SECURITY_LEVEL_SOFTWARE, spec.maxUsageCount,
            )
        }
    }
}
