/*
 * Gathers stateless helpers for a passkey provider: base64url conversion, an IV from base64, a
 * StrongBox probe, and the origin and rp id checks for a Credential Manager caller.
 * appInfoToOrigin and validateRpId both branch on whether the system filled in a browser origin. A
 * browser's request is therefore checked against that origin, and an app is identified by its
 * signing certificate hash.
 */
package de.quaravik.openPasskeyAuth.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import androidx.credentials.provider.CallingAppInfo
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.spec.IvParameterSpec

object OpenPasskeyAuthUtils {
    /**
     * WebAuthn's base64url without padding, the form ids and challenges take in the Credential
     * Manager JSON.
     */
    fun b64Encode(data: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    /**
     * A null or undecodable string gives null.
     */
    fun b64Decode(data: String?): ByteArray? {
        if (data == null) return null
        return try {
            // The URL decoder rejects the standard alphabet's + and / characters, and accepts
            // input with or without padding.
            Base64.getUrlDecoder().decode(data)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * A null or undecodable string reaches IvParameterSpec as null, which throws
     * NullPointerException.
     */
    fun getIV(ivB64String: String?): IvParameterSpec = IvParameterSpec(b64Decode(ivB64String))

    /**
     * The system feature check runs first. A device that reports StrongBox can still reject the
     * spec, which the trial initialize below detects.
     */
    fun checkStrongBoxAvailability(context: Context): Boolean {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
            return false
        }

        // The probe spec asks for a P-256 signing key with SHA-256, backed by StrongBox.
        val keyBuilder = KeyGenParameterSpec.Builder(
            "opa-key",
            KeyProperties.PURPOSE_SIGN
        )
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setIsStrongBoxBacked(true)

        val keyGen =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        // Only initialize is called, never generateKeyPair, so the probe stores no key under
        // "opa-key".
        return try {
            keyGen.initialize(keyBuilder.build())
            true
        } catch (e: StrongBoxUnavailableException) {
            // Only StrongBoxUnavailableException counts as absent. Any other exception from
            // initialize reaches the caller.
            false
        }
    }

    /**
     * The client-data origin: a privileged browser's own origin when the system passed one, else
     * the calling app's "android:apk-key-hash:" origin from its signing certificate.
     */
    fun appInfoToOrigin(info: CallingAppInfo): String {
        // The !! relies on isOriginPopulated meaning that origin is non-null.
        if (info.isOriginPopulated()) return info.origin!!
        // Only the first signer's certificate is hashed. Its 32-byte SHA-256 digest encodes to 43
        // unpadded base64url characters.
        val cert = info.signingInfo.apkContentsSigners[0].toByteArray()
        return "android:apk-key-hash:" + b64Encode(MessageDigest.getInstance("SHA-256").digest(cert))
    }

    /**
     * The rp id a credential is stored and looked up under. A browser's origin must be the rp id's
     * host or one of its subdomains; an app's request keeps the rp id it names.
     */
    fun validateRpId(info: CallingAppInfo, rpId: String): String {
        if (!info.isOriginPopulated()) return rpId
        // An origin that parses without a host is refused outright.
        val host = Uri.parse(info.origin).host ?: throw SecurityException("Origin without host")
        // The leading dot keeps look-alike hosts out. For rp id example.com, example.com and
        // login.example.com pass, but badexample.com fails even though it ends with the same text.
        if (host != rpId && !host.endsWith(".$rpId")) {
            throw SecurityException("rp id $rpId does not match origin $host")
        }
        // The rp id is returned as given and is never replaced by the origin's host.
        return rpId
    }
}
