/*
 * Keeps the in-memory app secret in Locator in step with the stored user preferences and an
 * Android Keystore key. Each onResume loads preferences and then does one of two things: it sends
 * the user to BiometricUnlock, or it copies the stored secret into Locator.appSecret. It then
 * makes sure the keystore key exists and creates a first secret when none is stored. lockApp and
 * deleteValidation clear Locator.appSecret and recreate the activity, so the next onResume decides
 * again whether an unlock is needed. The alias string "opa_lock_app_key" must match across
 * methods.
 */
package de.quaravik.openPasskeyAuth.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.PersistableBundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt

import de.quaravik.openPasskeyAuth.Locator
import de.quaravik.openPasskeyAuth.R
import de.quaravik.openPasskeyAuth.utils.CredentialDataManager
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences

import java.security.KeyStore
import java.util.Collections

import javax.crypto.KeyGenerator

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Android calls this PersistableBundle overload only for activities declared with
     * persistAcrossReboots, and it adds nothing beyond super.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)

    }

    override fun onResume() {
        super.onResume()
        if(!Locator.isLoaded()) Locator.initWith(application)
        var preferences: UserPreferences? = null
        // runBlocking waits on the main thread for the first emitted preferences snapshot. first()
        // throws rather than returning null if the flow ends empty.
        runBlocking {
            preferences = Locator.userPreferencesRepository.userPreferences.first()
        }

        Log.d("OPA", "Unlocked in resume: ${preferences?.appUnlockSecret != null}")

        // There are three cases. With the lock on and no secret in memory, BiometricUnlock is
        // started but onResume keeps running. With the lock off, the stored secret is used as is.
        // With the lock on and a secret already in memory, nothing changes.
        if(preferences?.appLock == true && Locator.appSecret == null)
            startActivity(Intent(this, BiometricUnlock::class.java))
        else
            if(preferences?.appLock != true)
                Locator.appSecret = preferences?.appUnlockSecret


        // load(null) must run before the AndroidKeyStore can list aliases.
        val ks = KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)

        val keys = Collections.list(ks.aliases())
        // The key is only created when its alias is missing, so an existing key survives repeated
        // resumes.
        if(!keys.contains("opa_lock_app_key"))
            generateAppLockKey(ks);

        // Creates an app unlock secret if none exists yet
        runBlocking {
            // A fresh snapshot is read. Generation is skipped when a secret is already in memory
            // or a non-blank one is stored.
            val preferences = Locator.userPreferencesRepository.userPreferences.first()
            val secret = preferences.appUnlockSecret
            if(Locator.appSecret != null || (secret != null && secret.isNotBlank()) ) return@runBlocking

            Log.d("OPA", "Generate App Lock Secret")
            // The 256-bit AES key serves only as random bytes: its encoded form, base64 encoded,
            // becomes the secret.
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
            keyGenerator.init(256);
            val key = keyGenerator.generateKey();

            // Screen lock is switched off, matching a secret stored as plain base64, the form the
            // lock-off branches read directly. Locator.appSecret is assigned before updateEncrypt
            // runs.
            OpenPasskeyAuthUtils.b64Encode(key.encoded).also{
                Locator.userPreferencesRepository.setAppUnlockSecret(it)
                Locator.userPreferencesRepository.enableScreenLock(false)
                Locator.appSecret = it
                CredentialDataManager.updateEncrypt(this@BaseActivity)
            }
        }
    }

    protected fun generateAppLockKey(ks: KeyStore)
    {
        // Any old entry under the alias is removed first, so the new key replaces it.
        ks.deleteEntry("opa_lock_app_key")

        Log.d("OPA", "Generate App Lock Keys")

        val builder = KeyGenParameterSpec.Builder(
            "opa_lock_app_key",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)

        builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        // Turning off randomized encryption lets callers supply their own GCM IV instead of the
        // keystore choosing one.
        builder.setRandomizedEncryptionRequired(false)

        // StrongBox is requested only when the device reports the feature. Generation can still
        // refuse it, which the catch below handles.
        if (applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
            builder.setIsStrongBoxBacked(true)
        }

        builder.setUserAuthenticationRequired(true)
        // A timeout of 0 makes every use of the key need its own authentication; the unlock prompt
        // takes a strong biometric.
        builder.setUserAuthenticationParameters(
            0,
            KeyProperties.AUTH_DEVICE_CREDENTIAL or KeyProperties.AUTH_BIOMETRIC_STRONG)
        // The key works only while the device is unlocked. Enrolling new biometrics does not
        // invalidate it.
        builder.setUnlockedDeviceRequired(true)
        builder.setInvalidatedByBiometricEnrollment(false)

        val spec = builder.build()

        var instance = KeyGenerator.getInstance("AES", "AndroidKeyStore")

        try {
            instance.init(spec)
            instance.generateKey()
        }
        catch(e: StrongBoxUnavailableException)
        {
            // Fallback spec is the primary one minus StrongBox, used when StrongBox refuses the key
            // at generation; keep both specs in step.
            val builder = KeyGenParameterSpec.Builder(
                "opa_lock_app_key",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)

            builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            builder.setRandomizedEncryptionRequired(false)

            builder.setUserAuthenticationRequired(true)
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_DEVICE_CREDENTIAL or KeyProperties.AUTH_BIOMETRIC_STRONG)
            builder.setUnlockedDeviceRequired(true)
            builder.setInvalidatedByBiometricEnrollment(false)

            val spec = builder.build()
            // The same generator instance is re-initialised with the fallback spec.
            instance.init(spec)
            instance.generateKey()
        }
    }

    protected fun lockApp()
    {
        // Recreating reruns onResume. With app lock on, that starts BiometricUnlock; with it off,
        // the stored secret is copied back.
        Locator.appSecret = null
        this.recreate();
    }

    protected fun deleteValidation(applicationContext: Context,
                                   prefs: UserPreferences,
                                   deleteCredential: CredentialDataManager.Credential)
    {
        // The secret is cleared before prompting. The error and failed callbacks only call super,
        // so the secret stays null until an unlock or a resume sets it again.
        Locator.appSecret = null
        val executor = this.mainExecutor
        val biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int,
                                                   errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }

                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)

                    // With the lock off, the stored secret is used directly. With the lock on, the
                    // stored value is base64 ciphertext: the authenticated cipher decrypts it and
                    // the result is re-encoded. If the result has no cipher, nothing is deleted.
                    if(!prefs.appLock)
                        Locator.appSecret = prefs.appUnlockSecret
                    else {
                        val cipher = result.cryptoObject?.cipher ?: return
                        val decodedAppsecret = cipher.doFinal(
                            OpenPasskeyAuthUtils.b64Decode(
                                prefs.appUnlockSecret
                            )
                        )
                        Locator.appSecret = OpenPasskeyAuthUtils.b64Encode(decodedAppsecret)
                    }

                    // Deletion happens only after a successful authentication, and the activity is
                    // then recreated.
                    CredentialDataManager.delete(applicationContext, deleteCredential.rpid, deleteCredential.credentialId)
                    this@BaseActivity.recreate();
                }
            })

        // Only strong biometrics are allowed, so a negative button text is required; a device
        // credential cannot stand in.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(application.getString(R.string.use_screen_lock))
            .setSubtitle(application.getString(R.string.delete_key) + " " + deleteCredential.displayName)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText(application.getString(R.string.cancel))
            .build()
        if(prefs.appLock) {
            // With app lock on, a null cipher ends the method without a prompt, leaving
            // Locator.appSecret null.
            val cipher = BiometricUnlock.unlockAppSecretCypher() ?: return

            biometricPrompt.authenticate(
                promptInfo,
                BiometricPrompt.CryptoObject(cipher)
            )
        } else
            biometricPrompt.authenticate(promptInfo)
    }
}
