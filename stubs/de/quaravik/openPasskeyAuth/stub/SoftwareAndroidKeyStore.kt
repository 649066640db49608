/*
 * STAND-IN for the device's hardware keystore ("AndroidKeyStore": TEE / StrongBox), which does not
 * exist off a device. It is a JCA provider registered under that name that keeps its keys in memory
 * as software keys: KeyStore "AndroidKeyStore" with aliases, EC KeyPairGenerator and AES
 * KeyGenerator honouring KeyGenParameterSpec (alias, curve / key size, StrongBox backing), and
 * KeyFactory / SecretKeyFactory returning the KeyInfo with the key's security level. The app's code
 * reaches it only through the standard JCA calls. Install it with [SoftwareAndroidKeyStore.install]
 * (appended, so plain "EC"/"AES" lookups still reach the default providers) and remove it with
 * [SoftwareAndroidKeyStore.uninstall].
 */
package de.quaravik.openPasskeyAuth.stub

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Registers a provider whose KeyStore, generators and key factories all share one in-memory alias
 * map. The generators store each new key with its spec, the store reads the keys back, and the
 * factories look up a key's alias to build its KeyInfo.
 */
class SoftwareAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "software stand-in for the hardware keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyFactory.EC", InfoFactory::class.java.name)
        put("SecretKeyFactory.AES", SecretInfoFactory::class.java.name)
    }

    /** One stored key: a KeyPair or a SecretKey, with the spec it was made under. */
    private class Entry(val key: Any, val spec: KeyGenParameterSpec, val size: Int, val created: Date = Date())

    companion object {
        private val entries = Collections.synchronizedMap(LinkedHashMap<String, Entry>())

        /** Whether the simulated device has a StrongBox secure element. */
        @JvmStatic var strongBoxPresent = false

        @JvmStatic fun install() {
            uninstall()
            Security.addProvider(SoftwareAndroidKeyStore())
        }

        @JvmStatic fun uninstall() {
            Security.removeProvider("AndroidKeyStore")
            entries.clear()
            strongBoxPresent = false
        }

        /** Both generators take only a KeyGenParameterSpec. */
        private fun acceptedSpec(params: AlgorithmParameterSpec): KeyGenParameterSpec =
            params as? KeyGenParameterSpec ?: throw IllegalArgumentException("A KeyGenParameterSpec is required")

        /** As on a device, StrongBox is refused where there is none when the key is generated, not at init. */
        private fun generatable(spec: KeyGenParameterSpec?): KeyGenParameterSpec {
            val s = spec ?: throw IllegalStateException("Not initialized")
            if (s.isStrongBoxBacked && !strongBoxPresent) throw StrongBoxUnavailableException("No StrongBox on this device")
            return s
        }

        private fun keyInfo(alias: String, e: Entry) = KeyInfo(
            alias, true, KeyProperties.ORIGIN_GENERATED, e.size,
            e.spec.keyValidityStart, e.spec.keyValidityForOriginationEnd, e.spec.keyValidityForConsumptionEnd,
            e.spec.purposes, e.spec.encryptionPaddings, e.spec.signaturePaddings,
            if (e.spec.isDigestsSpecified) e.spec.digests else arrayOf(), e.spec.blockModes,
            e.spec.isUserAuthenticationRequired, e.spec.userAuthenticationValidityDurationSeconds,
            e.spec.userAuthenticationType, e.spec.isUserAuthenticationRequired, e.spec.isUserAuthenticationValidWhileOnBody,
            e.spec.isUnlockedDeviceRequired, e.spec.isUserPresenceRequired, e.spec.isInvalidatedByBiometricEnrollment,
            e.spec.isUserConfirmationRequired,
            if (e.spec.isStrongBoxBacked) KeyProperties.SECURITY_LEVEL_STRONGBOX else KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
            KeyProperties.UNRESTRICTED_USAGE_COUNT,
        )

        private fun aliasOf(key: Key): String =
            entries.entries.firstOrNull { (_, e) -> e.key == key || (e.key as? KeyPair)?.private == key }?.key
                ?: throw InvalidKeySpecException("Not a key of this keystore")
    }

    /** Stands for the certificate the keystore issues for a generated key pair. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Returns only the public key's encoding rather than a certificate, unlike a device, which
         * gives a real X.509 certificate.
         */
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts any key without checking a signature, unlike a real certificate, which throws
         * when verification fails.
         */
        override fun verify(key: PublicKey?) {}
        override fun verify(key: PublicKey?, sigProvider: String?) {}
        override fun toString() = "KeyCertificate($key)"
        override fun getPublicKey() = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val k = entries[alias]?.key) {
            is KeyPair -> k.private
            is SecretKey -> k
            else -> null
        }
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            when (val k = entries[alias]?.key) {
                is KeyPair -> KeyStore.PrivateKeyEntry(k.private, arrayOf(KeyCertificate(k.public)))
                is SecretKey -> KeyStore.SecretKeyEntry(k)
                else -> null
            }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = (entries[alias]?.key as? KeyPair)?.let { KeyCertificate(it.public) }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        /**
         * Refuses every key import, unlike the device keystore, which can import existing keys.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are only generated inside the keystore")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are only generated inside the keystore")
        /**
         * Trusted certificate entries are refused here, and isCertificateEntry is always false,
         * while the device keystore can hold them.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { (_, e) -> (e.key as? KeyPair)?.public == cert.publicKey }?.key
        /**
         * Store and load do nothing and ignore their stream, unlike the device keystore, which
         * refuses to store to a stream and to load from a non-null one.
         */
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw IllegalArgumentException("A KeyGenParameterSpec is required")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = acceptedSpec(params)
        }
        override fun generateKeyPair(): KeyPair {
            val s = generatable(spec)
            val curve = s.algorithmParameterSpec as? ECGenParameterSpec
                ?: ECGenParameterSpec(if (s.keySize == 384) "secp384r1" else if (s.keySize == 521) "secp521r1" else "secp256r1")
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
            val size = (pair.public as java.security.interfaces.ECPublicKey).params.curve.field.fieldSize
            entries[s.keystoreAlias] = Entry(pair, s, size)
            // The pair comes from the default EC provider, so its private key exposes its encoded
            // bytes, while a device keystore's private key gives null from getEncoded.
            return pair
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalArgumentException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalArgumentException("A KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = acceptedSpec(params)
        }
        override fun engineGenerateKey(): SecretKey {
            val s = generatable(spec)
            val size = if (s.keySize > 0) s.keySize else 256
            val key = KeyGenerator.getInstance("AES").apply { init(size) }.generateKey()
            entries[s.keystoreAlias] = Entry(key, s, size)
            return key
        }
    }

    /** KeyFactory.getKeySpec(privateKey, KeyInfo::class.java), as on a device. */
    class InfoFactory : java.security.KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, spec: Class<T>): T {
            if (!spec.isAssignableFrom(KeyInfo::class.java)) throw InvalidKeySpecException("Only KeyInfo is available")
            val alias = aliasOf(key)
            return spec.cast(keyInfo(alias, entries[alias]!!))
        }
        override fun engineGeneratePublic(spec: KeySpec): PublicKey = throw InvalidKeySpecException("Not supported")
        override fun engineGeneratePrivate(spec: KeySpec): PrivateKey = throw InvalidKeySpecException("Not supported")
        override fun engineTranslateKey(key: Key): Key = key
    }

    class SecretInfoFactory : javax.crypto.SecretKeyFactorySpi() {
        override fun engineGetKeySpec(key: SecretKey, spec: Class<*>): KeySpec {
            if (!spec.isAssignableFrom(KeyInfo::class.java)) throw InvalidKeySpecException("Only KeyInfo is available")
            val alias = aliasOf(key)
            return keyInfo(alias, entries[alias]!!)
        }
        override fun engineGenerateSecret(spec: KeySpec): SecretKey = throw InvalidKeySpecException("Not supported")
        override fun engineTranslateKey(key: SecretKey): SecretKey = key
    }
}
