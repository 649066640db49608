/*
 * Shared fixtures for the Robolectric tests. UserAtBiometricPrompt, registered through
 * @Config(shadows = ...), captures each BiometricPrompt.authenticate call so that a test can
 * answer it later. TestHost installs the keystore, reports biometrics as available and resets the
 * stored settings in setUp. It keeps every activity it starts so that tearDown can close them, and
 * it offers helpers to wait for settings, write passkeys directly and build calling-app infos. A
 * test runs setUp, then startApp, then the screen or service under test, then tearDown.
 */
package de.quaravik.openPasskeyAuth

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.hardware.biometrics.BiometricManager as FwBiometricManager
import android.hardware.biometrics.BiometricPrompt as FwBiometricPrompt
import android.os.CancellationSignal
import android.os.Looper
import androidx.credentials.provider.CallingAppInfo
import de.quaravik.openPasskeyAuth.stub.SoftwareAndroidKeyStore
import de.quaravik.openPasskeyAuth.ui.MainActivity
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowSigningInfo
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import de.quaravik.openPasskeyAuth.utils.CredentialDataManager
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import java.util.concurrent.Executor

/**
 * The user's part of a BiometricPrompt: a shadow of the framework prompt that keeps the CryptoObject
 * and reports success with it (Robolectric's own shadow drops it).
 */
@Implements(FwBiometricPrompt::class)
class UserAtBiometricPrompt {
    companion object {
        /**
         * Holds one prompt at a time; a second authenticate call replaces the first. The field is
         * static, so reset() in setUp clears a prompt that an earlier test left open.
         */
        private var session: Triple<FwBiometricPrompt.CryptoObject?, Executor, FwBiometricPrompt.AuthenticationCallback>? = null
        val waiting get() = session != null

        fun succeed() {
            val (crypto, executor, cb) = session ?: error("no BiometricPrompt is showing")
            // Cleared before the callback runs, so a new prompt opened from inside the callback is
            // kept and not wiped.
            session = null
            // The result carries the CryptoObject that was passed to authenticate, so the app's
            // callback can use the cipher it initialised.
            executor.execute { cb.onAuthenticationSucceeded(FwBiometricPrompt.AuthenticationResult(crypto, FwBiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)) }
            // Idling the main looper runs the callback if the executor posts to the main thread,
            // along with anything the callback posts, so the test can check the effects right
            // away.
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** The user cancels the prompt. */
        fun cancel() {
            val (_, executor, cb) = session ?: error("no BiometricPrompt is showing")
            session = null
            // BIOMETRIC_ERROR_USER_CANCELED is the code the app receives when the user dismisses
            // the prompt.
            executor.execute { cb.onAuthenticationError(FwBiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled") }
            shadowOf(Looper.getMainLooper()).idle()
        }

        fun reset() { session = null }
    }

    /**
     * Both overloads replace the framework method and only record the call, so no result arrives
     * until succeed() or cancel().
     */
    @Implementation
    protected fun authenticate(crypto: FwBiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, cb: FwBiometricPrompt.AuthenticationCallback) {
        session = Triple(crypto, executor, cb)
    }

    @Implementation
    protected fun authenticate(cancel: CancellationSignal, executor: Executor, cb: FwBiometricPrompt.AuthenticationCallback) {
        session = Triple(null, executor, cb)
    }
}

/** The host's part: the keystore stand-in, an enrolled fingerprint, stored settings back at their defaults. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun setUp() {
        SoftwareAndroidKeyStore.install()
        UserAtBiometricPrompt.reset()
        // The shadow reports that biometrics can authenticate, so the app shows prompts instead of
        // refusing.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(FwBiometricManager::class.java)).setCanAuthenticate(true)
        // Locator's DataStore lives for the whole JVM: put every setting back to its default.
        runBlocking {
            Locator.userPreferencesRepository.run {
                enableScramblePinLayout(true); enableExperimentalHardwareKeyCreationSupport(false)
                enableScreenshots(false); allowKeyboard(false); enableStrongBoxKeys(true)
                askForStrongBoxOnKeyCreation(false); enableScreenLock(false); setAppUnlockSecret(null); appUnlockIV("")
            }
        }
    }

    /**
     * Controllers are kept rather than activities, so closeAll can take each one through pause,
     * stop and destroy, in start order.
     */
    private val started = mutableListOf<ActivityController<out Activity>>()

    /** Starts an activity as Android would; tearDown ends it, so no screen outlives its test. */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).also { started += it }.setup().get()

    /** Ends every screen started so far (the user leaves them). */
    fun closeAll() {
        started.forEach { it.pause().stop().destroy() }
        started.clear()
    }

    fun tearDown() {
        closeAll()
        SoftwareAndroidKeyStore.uninstall()
    }

    /**
     * Blocks the test thread until the DataStore flow gives its current value.
     */
    fun prefs(): UserPreferences = runBlocking { Locator.userPreferencesRepository.userPreferences.first() }

    /** Starts the app as its launcher does, which creates the lock key and the app secret. */
    fun startApp(): MainActivity = start(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))

    /** Settings are written asynchronously: wait until the stored ones satisfy [check]. */
    fun awaitPrefs(check: (UserPreferences) -> Boolean): UserPreferences {
        // Up to 100 rounds of idle, read and a 20 ms sleep, roughly two seconds, before failing
        // with the last settings read in the message.
        repeat(100) {
            idle()
            val p = prefs()
            if (check(p)) return p
            Thread.sleep(20)
        }
        throw AssertionError("settings never matched: " + prefs())
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Lists the aliases in the keystore that SoftwareAndroidKeyStore installed; passkey keys
     * appear as opa- plus their base64url id.
     */
    fun keyAliases(): List<String> = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.aliases().toList()

    /** A passkey as the create flow leaves it: an EC key in the keystore and its stored entry. */
    fun addPasskey(rpid: String, service: String, user: String, description: String = ""): ByteArray {
        // A random 32-byte credential id. Its base64url form names the keystore key, which is the
        // form the tests look for.
        val id = ByteArray(32).also { SecureRandom().nextBytes(it) }
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder("opa-" + OpenPasskeyAuthUtils.b64Encode(id), KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build())
        }.generateKeyPair()
        // Saved with the trusted-environment security level, the level behind the list's
        // key_trusted label.
        CredentialDataManager.save(app, CredentialDataManager.Credential(rpid, service, id, byteArrayOf(7, 7), user, description,
            KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT))
        return id
    }

    /**
     * Every calling app is signed with this one certificate; OpenPasskeyAuthUtilsTest hashes it to
     * predict the apk-key-hash origin.
     */
    val callerCert = byteArrayOf(0x30, 0x01, 0x02, 0x03)

    fun callingApp(origin: String? = null): CallingAppInfo {
        // ShadowSigningInfo lets the test give SigningInfo a signature.
        val signing = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(callerCert))) }
        // Without an origin the caller is a plain app, com.example.rpapp. With one, it is
        // com.example.browser passing that origin, the shape a browser's request has.
        return if (origin == null) CallingAppInfo("com.example.rpapp", signing) else CallingAppInfo("com.example.browser", signing, origin)
    }
}
