/*
 * Finishes a passkey assertion after a biometric prompt unlocks the signing key. On success, the
 * unlocked signature signs the prepared assertion. The result is wrapped as WebAuthn credential
 * JSON and returned to the activity's caller in the result intent. Errors and a missing signature
 * cancel the request. The activity is finished in every path except a rejected attempt.
 */
package de.quaravik.openPasskeyAuth.ui

import android.app.Activity
import android.content.Intent
import android.util.Log

import androidx.biometric.BiometricPrompt
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PublicKeyCredential
import androidx.credentials.provider.PendingIntentHandler
import androidx.credentials.webauthn.AuthenticatorAssertionResponse
import androidx.credentials.webauthn.FidoPublicKeyCredential
import androidx.credentials.webauthn.PublicKeyCredentialRequestOptions

import de.quaravik.openPasskeyAuth.utils.DeviceKeyAuthenticationResponse
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils

/**
 * authResponse gets its signature set in place before it is serialized, and credId becomes the
 * credential id of the returned credential.
 */
internal class ValidatePasskeyBiometricCallback(
    private val activity: OpenPasskeyAuthActivity,
    private val authResponse: AuthenticatorAssertionResponse,
    private val origin: String,
    private val request: PublicKeyCredentialRequestOptions,
    private val packageName: String,
    private val credId: ByteArray
) : BiometricPrompt.AuthenticationCallback() {
    /**
     * Logged, and the request is cancelled, since the prompt is gone.
     */
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        super.onAuthenticationError(errorCode, errString)
        Log.e("OPA", "onAuthenticationError $errorCode $errString")
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }

    /**
     * A rejected biometric attempt keeps the prompt open for another try, so no result is set and
     * the activity stays open.
     */
    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
        Log.e("OPA", "onAuthenticationFailed")
    }

    override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
        super.onAuthenticationSucceeded(authResult)
        // Without a signature from the prompt there is nothing to sign the assertion with
        if (authResult.cryptoObject?.signature == null) {
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
            return
        }

        // sign() completes the Signature over the bytes fed to it before the prompt. The null
        // check above covers both !! operators.
        authResponse.signature = authResult.cryptoObject!!.signature!!.sign()

        // The client data whose hash is in authResponse.dataToSign(), which the caller fed to the
        // signature before the prompt, as validatePasskey does.
        val clientDataJSON = OpenPasskeyAuthUtils.b64Encode(authResponse.clientJson.toString().toByteArray())
        val deviceCredentialResponse = DeviceKeyAuthenticationResponse(authResponse, clientDataJSON)
        // "platform" marks the authenticator attachment as built into the device.
        val fidoPublicKeyCredential =
            FidoPublicKeyCredential(credId, deviceCredentialResponse, "platform")

        val res = Intent()
        val result = PublicKeyCredential(fidoPublicKeyCredential.json())
        // The response reaches the credential framework as extras on this intent, which RESULT_OK
        // passes back to the caller.
        PendingIntentHandler.setGetCredentialResponse(
            res,
            GetCredentialResponse(result)
        )
        activity.setResult(Activity.RESULT_OK, res)
        activity.finish()
    }
}
