/*
 * Unlocks the stored app secret by gating its decryption behind a strong-biometric prompt. On each
 * resume the activity builds an AES/GCM decrypt cipher from the keystore key "opa_lock_app_key"
 * and the IV in user preferences, then shows the prompt with that cipher. On success the callback
 * decrypts the stored secret, hands it to Locator and finishes the activity. The companion also
 * builds the encrypt cipher for the same alias and the shared prompt settings.
 */
package de.quaravik.openPasskeyAuth.ui

import android.app.Application
import android.os.Bundle
import android.os.PersistableBundle
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import de.quaravik.openPasskeyAuth.Locator
import de.quaravik.openPasskeyAuth.R
import de.quaravik.openPasskeyAuth.ui.theme.OpenPasskeyAuthTheme
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.concurrent.Executor
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class BiometricUnlock : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)




    }

    /**
     * Work happens here rather than in onCreate, so the cipher is rebuilt and the prompt shown
     * again each time the activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()

        val app = application
        // Reads preferences through runBlocking, so this blocks the main thread until the first
        // preferences value arrives.
        val cipher = unlockAppSecretCypher()

        val promptInfo = biometricPromptInfo(app)
        val executor = this.mainExecutor
        // The lambda becomes an IAppUnlockSuccessHandler; finishing after setting the secret
        // returns control to whatever screen started this activity.
        val biometricPrompt = unlockAppSecretPromt({ secret, iv ->
            Locator.setAppSecret(secret)
            finish()

        }, executor, this)

        // With no usable cipher no prompt is shown and the activity stays open with empty content.
        if(cipher == null) {setContent {  }; return }

        // The prompt appears at once; the full-screen button below lets the user start it again
        // after cancelling or an error, reusing the same cipher.
        biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))


        setContent {

            OpenPasskeyAuthTheme {
                TextButton(onClick={
                    biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
                }, modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()) {

                }
            }
        }

    }

    companion object {


        /**
         * Returns a decrypt cipher only when the keystore key, stored secret and stored IV all
         * exist; otherwise it returns null.
         */
        fun unlockAppSecretCypher(): Cipher? {
            val secretFlow = Locator.userPreferencesRepository.userPreferences
            val secretData = runBlocking {  secretFlow.first() }

            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)

            val secretKey = keyStore.getKey("opa_lock_app_key", null)


            var cipher: Cipher? = null

            // A null result means nothing can be unlocked: either the keystore key or the stored
            // secret or IV is missing, or the key was permanently invalidated.
            if(secretKey is SecretKey && secretData.appUnlockSecret != null && secretData.appUnlockIV != null) {
                cipher = Cipher.getInstance("AES/GCM/NoPadding")

                try {
                    // The IV must be the one produced when the secret was encrypted, and the
                    // 128-bit tag length must match, or doFinal fails its GCM tag check.
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, OpenPasskeyAuthUtils.getIV(secretData.appUnlockIV).iv))
                } catch (e: KeyPermanentlyInvalidatedException) {
                    return null
                }
            }
            return cipher

        }

        @Throws(
            IOException::class,
            InvalidKeyException::class,
            KeyStoreException::class,
            NoSuchAlgorithmException::class,
            UnrecoverableKeyException::class,
            CertificateException::class,
            NoSuchPaddingException::class
        )
        /**
         * No IV is passed, so the provider generates one during init; the caller must save
         * cipher.iv alongside the ciphertext for unlockAppSecretCypher to use later.
         */
        fun encryptAppSecretCypher(): Cipher {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val secretKey = keyStore.getKey("opa_lock_app_key", null)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            return cipher
        }

        /**
         * Only strong biometrics are allowed, so device credentials are excluded and the builder
         * requires the negative button text set below.
         */
        fun biometricPromptInfo(application: Application): BiometricPrompt.PromptInfo {

            // Create the prompt Info
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle( application.getString(R.string.use_screen_lock) )
                .setSubtitle(application.getString(R.string.unlock) + " " + application.getString(R.string.app_name))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText(application.getString(R.string.cancel))


                .build()
            return promptInfo
        }

        /**
         * Callbacks run on the given executor; errors and failed attempts only call the base
         * class, leaving the prompt's own handling in place.
         */
        fun unlockAppSecretPromt(successHandler : IAppUnlockSuccessHandler, mainExecutor: Executor, activity: AppCompatActivity) : BiometricPrompt {

            return BiometricPrompt(activity, mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)

                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // A success without a crypto object is ignored, since nothing could be
                    // decrypted.
                    val cipher = result.cryptoObject?.cipher ?: return

                    val appUnlockSecretFlow = Locator.userPreferencesRepository.userPreferences
                    val appUnlockSecretData = runBlocking { appUnlockSecretFlow.first() }


                    // Decrypts the base64 ciphertext from preferences, then base64-encodes the
                    // plaintext bytes, so the handler receives the secret as a base64 string.
                    val secretEnc = cipher.doFinal( OpenPasskeyAuthUtils.b64Decode( appUnlockSecretData.appUnlockSecret ) )!!
                    val secret = OpenPasskeyAuthUtils.b64Encode(secretEnc)
                    successHandler.success(secret, cipher.iv)
                }
            })
        }
    }

    /**
     * Declared as a fun interface so onResume can pass a lambda.
     */
    fun interface IAppUnlockSuccessHandler {
        @Throws(InterruptedException::class)
        fun success(secret: String, iv: ByteArray)
    }
}
