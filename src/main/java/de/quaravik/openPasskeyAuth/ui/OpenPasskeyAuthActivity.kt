/*
 * Fulfils passkey get and create requests that reach this activity as credential-provider pending
 * intents, using either an EC P-256 key held in the Android keystore or an external FIDO2
 * authenticator driven through a WebauthnDialogFragment. onCreate draws a fallback screen and then
 * routes on the intent action and on the presence of a credential-data bundle. Device-key paths
 * gate key creation and signing behind a BiometricPrompt, while hardware paths wait for the dialog
 * fragment's callback. Each successful path packs its response with PendingIntentHandler, sets
 * RESULT_OK and finishes. Keystore aliases are "opa-" plus the Base64 of the credential id in both
 * creation and signing, so the two must change together.
 */
package de.quaravik.openPasskeyAuth.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.provider.CallingAppInfo
import androidx.credentials.provider.PendingIntentHandler
import androidx.credentials.provider.ProviderGetCredentialRequest
import androidx.credentials.webauthn.AuthenticatorAssertionResponse
import androidx.credentials.webauthn.AuthenticatorAttestationResponse
import androidx.credentials.webauthn.FidoPublicKeyCredential
import androidx.credentials.webauthn.PublicKeyCredentialCreationOptions
import androidx.credentials.webauthn.PublicKeyCredentialRequestOptions
import de.dranonor.hw.fido2.PublicKeyCredentialCreate
import de.dranonor.hw.fido2.PublicKeyCredentialGet
import de.dranonor.hw.fido2.domain.AuthenticatorTransport
import de.dranonor.hw.fido2.domain.PublicKeyCredentialRpEntity
import de.dranonor.hw.fido2.domain.PublicKeyCredentialType
import de.dranonor.hw.fido2.domain.PublicKeyCredentialUserEntity
import de.dranonor.hw.fido2.domain.UserVerificationRequirement
import de.dranonor.hw.fido2.domain.create.AttestationConveyancePreference
import de.dranonor.hw.fido2.domain.create.AuthenticatorAttachment
import de.dranonor.hw.fido2.domain.create.AuthenticatorSelectionCriteria
import de.dranonor.hw.fido2.internal.cose.CoseIdentifiers
import de.dranonor.hw.fido2.ui.WebauthnDialogFragment
import de.dranonor.hw.fido2.ui.WebauthnDialogOptions
import de.quaravik.openPasskeyAuth.Locator
import de.quaravik.openPasskeyAuth.R
import de.quaravik.openPasskeyAuth.ui.theme.OpenPasskeyAuthTheme
import de.quaravik.openPasskeyAuth.utils.CredentialDataManager
import de.quaravik.openPasskeyAuth.utils.HardwareKeyAuthenticationResponse
import de.quaravik.openPasskeyAuth.utils.HardwareKeyCreationResponse
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils.b64Decode
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils.b64Encode
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils.checkStrongBoxAvailability
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Single activity for every request type; the flow it takes is chosen from the launching intent,
 * and the activity finishes once a result or cancellation is set.
 */
class OpenPasskeyAuthActivity : AppCompatActivity() {

    /**
     * Mirrors the JSON that FidoPublicKeyCredential.json() produces, so populateEasyAccessorFields
     * can decode it, fill extra fields and encode it again. With the default Json instance, a key
     * in the input that is not declared here makes decoding throw, so the property names must
     * match that JSON exactly.
     */
    @Serializable
    private data class CreatePublicKeyCredentialResponseJson(
        val id: String,
        val rawId: String,
        val response: Response,
        val authenticatorAttachment: String?,
        val clientExtensionResults: EmptyClass = EmptyClass(),
        val type: String,
    ) {
        /**
         * Has no properties, so it serializes as an empty JSON object for clientExtensionResults.
         */
        @Serializable
        class EmptyClass

        /**
         * authenticatorData, publicKey and publicKeyAlgorithm are var because they are written
         * after decoding. transports falls back to a single "internal" entry when the decoded JSON
         * has no such key.
         */
        @Serializable
        data class Response (
            val clientDataJSON: String? = null,
            var authenticatorData: String? = null,
            val transports: List<String>? = listOf("internal"),
            var publicKey: String? = null,
            var publicKeyAlgorithm: Long? = null,
            val attestationObject: String?,
        )
    }

    /**
     * Builds the fallback UI and dispatches the request in the same setContent block, because the
     * StrongBox dialog function is composable and needs a composition to run in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            OpenPasskeyAuthTheme {
                Scaffold(
                    topBar = {
                        TopAppBar(title = { Text(stringResource(R.string.app_name)) })
                    }
                ) { innerPadding ->
                    Column(
                        modifier = Modifier.padding(innerPadding),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Fills the remaining space and centres the button group vertically, with
                        // 16 dp side and 8 dp vertical padding.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The 128 dp spacing keeps the two buttons far apart, and scrolling
                            // keeps both reachable on short screens.
                            Column (
                                modifier = Modifier.verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.spacedBy(128.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // recreate() rebuilds the activity with the same intent, so the
                                // routing below runs again and any prompt or dialog starts over.
                                TextButton(
                                    onClick = {recreate()},
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(stringResource(R.string.sign_in_other_method))
                                }
                                // Reports cancellation to the caller before closing.
                                TextButton(onClick = {
                                    setResult(RESULT_CANCELED)
                                    finish()
                                },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(stringResource(R.string.cancel))
                                }
                            }
                        }
                    }
                }
            }

            // Without an intent there is no request to answer, so the caller gets RESULT_CANCELED.
            if (intent == null) {
                setResult(RESULT_CANCELED)
                finish()
                return@setContent
            }

            // A credential-data bundle marks a passkey kept in this device's keystore. Without it,
            // the assertion is taken from a hardware authenticator. The !! throws if the intent
            // carries no provider get request.
            if (intent.action == "de.quaravik.openPasskeyAuth.action.GET_PASSKEY") {
                val request = PendingIntentHandler.retrieveProviderGetCredentialRequest(intent)!!
                val credentialData = intent.getBundleExtra("de.quaravik.openPasskeyAuth.CREDENTIAL_DATA")

                if (credentialData != null) {
                    handleKeyGetRequest(request, credentialData)
                } else {
                    handleHardwareKeyGetRequest(request)
                }
            } else if (intent.action == "de.quaravik.openPasskeyAuth.action.CREATE_PASSKEY") {
                // request can be null when the intent holds no create request. accountId is null
                // when the bundle is missing, which routes to the hardware-key path.
                val request = PendingIntentHandler.retrieveProviderCreateCredentialRequest(intent)
                val credentialData = intent.getBundleExtra("de.quaravik.openPasskeyAuth.CREDENTIAL_DATA")
                val accountId = credentialData?.getString("accountId")
                val callingRequest = request?.callingRequest

                // Only public-key create requests start a flow. For anything else nothing is
                // started, and the fallback screen stays until one of its buttons is pressed.
                if (request != null && callingRequest is CreatePublicKeyCredentialRequest) {
                    if (accountId == "DEVICE_ACCOUNT_ID") {
                        createDevicePasskeyStrongBoxDialog(
                            callingRequest.requestJson,
                            request.callingAppInfo,
                            callingRequest.clientDataHash
                        )
                    } else {
                        createHardwareKeyPasskey(callingRequest.requestJson, request.callingAppInfo, callingRequest.clientDataHash)
                    }
                }
            }
        }
    }

    /**
     * Chooses the inStrongbox flag for createDevicePasskey and may show a dialog first. Example:
     * with strongBoxKey true, StrongBox available and askForStrongBoxOnKeyCreation false, it calls
     * createDevicePasskey(..., true, prefs) directly. If StrongBox is unavailable, the warning
     * dialog lets the user proceed without StrongBox or cancel.
     */
    @Composable
    private fun createDevicePasskeyStrongBoxDialog(requestJson: String, appInfo: CallingAppInfo, clientDataHash: ByteArray?) {
        // Fallback preferences, kept when loadStrongBoxPrefs leaves the reference empty.
        var prefs = UserPreferences(true, false, false, false, false)

        // Blocks the composing thread until loadStrongBoxPrefs returns. Because this sits in a
        // composable, the load repeats on every recomposition.
        runBlocking {
            // The ObjectRef works as an out-parameter, and a null element keeps the fallback
            // above.
            prefs = Ref.ObjectRef<UserPreferences?>().also { loadStrongBoxPrefs(it) }.element ?: prefs
        }

        // With the StrongBox preference off, no dialog is shown and the key is made outside
        // StrongBox.
        if (!prefs.strongBoxKey) {
            createDevicePasskey(requestJson, appInfo, clientDataHash, false, prefs)
            return
        }

        // The preference asks for StrongBox, but the device cannot supply it.
        if (!checkStrongBoxAvailability(this.applicationContext)) {
            // If StrongBox is not available, ask the user if they want to proceed or cancel the request.
            var showWarningDialog by remember { mutableStateOf(true) }

            if (showWarningDialog) {
                AlertDialog(
                    modifier = Modifier.fillMaxWidth(),
                    onDismissRequest = { /* Make it un-dismissible */ },
                    confirmButton = {
                        TextButton(onClick = {
                            showWarningDialog = false
                            createDevicePasskey(requestJson, appInfo, clientDataHash, false, prefs)
                        }) {
                            Text(stringResource(R.string.proceed_without_strongbox))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            showWarningDialog = false
                            finish() // Cancel the request
                        }) {
                            Text(stringResource(R.string.cancel))
                        }
                    },
                    icon = {
                        Icon(Icons.Default.Warning, contentDescription = null)
                    },
                    title = {
                        Text(stringResource(R.string.strongbox_not_available))
                    },
                    text = {
                        Text(stringResource(R.string.strongbox_not_available_description))
                    }
                )
            }
            // Returning here ensures nothing is created until the user picks a button in the
            // warning.
            return
        }

        // The user opted out of being asked, so StrongBox is used straight away.
        if (!prefs.askForStrongBoxOnKeyCreation) {
            createDevicePasskey(requestJson, appInfo, clientDataHash, true, prefs)
            return
        }

        // Same remember pattern as the warning dialog; both buttons clear the flag before creating
        // the key, so the dialog cannot trigger a second creation.
        var showStrongBoxConfirmationDialog by remember { mutableStateOf(true) }

        // Show a dialog if StrongBox is enabled and available
        if (showStrongBoxConfirmationDialog) {
            AlertDialog(
                modifier = Modifier.fillMaxWidth(),
                onDismissRequest = { /* Make it un-dismissible */ },
                confirmButton = {
                    TextButton(onClick = {
                        showStrongBoxConfirmationDialog = false
                        // User confirms, proceed with StrongBox
                        createDevicePasskey(requestJson, appInfo, clientDataHash, true, prefs)
                    }) {
                        Text(stringResource(R.string.create_passkey_in_secure_strongbox))
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showStrongBoxConfirmationDialog = false
                        // User declines, proceed without StrongBox
                        createDevicePasskey(requestJson, appInfo, clientDataHash, false, prefs)
                    }) {
                        Text(stringResource(R.string.proceed_without_strongbox))
                    }
                },
                icon = {
                    Icon(Icons.Default.Lock, contentDescription = null)
                },
                title = {
                    Text(stringResource(R.string.use_strongbox))
                },
                text = {
                    Text(stringResource(R.string.use_strongbox_description))
                }
            )
        }
    }

    /**
     * Starts a BiometricPrompt and does all work in its success callback: it generates a keystore
     * key pair, stores the credential record, builds an attestation response and returns it to the
     * caller. No key exists until the prompt succeeds, so errors and cancellation leave no
     * keystore entry behind.
     */
    private fun createDevicePasskey(
        requestJson: String,
        appInfo: CallingAppInfo,
        clientDataHash: ByteArray?,
        inStrongbox: Boolean,
        prefs: UserPreferences
    ) {

        // Parsed before the prompt, so malformed request JSON throws here, before any UI is shown.
        val options = PublicKeyCredentialCreationOptions(requestJson)
        // Callbacks run on the main thread, so they can call setResult and finish directly.
        val executor = mainExecutor

        val biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // A rejected attempt leaves the prompt open for another try, so nothing is done
                // here.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Cancelled or locked out: the prompt is gone, so the caller is told.
                    setResult(RESULT_CANCELED)
                    finish()
                }

                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    super.onAuthenticationSucceeded(result)

                    // The cipher is only present when the prompt was started for the app lock
                    val decodedCipher = result.cryptoObject?.cipher
                    if (prefs.appLock && decodedCipher == null) {
                        setResult(RESULT_CANCELED)
                        finish()
                        return
                    }

                    // This comes before setAppSecret below, so with app lock on, the secret
                    // decrypted in the next block is the last one handed to Locator.
                    Locator.useStoredSecretUnlessLocked(prefs)
                    if (prefs.appLock && decodedCipher != null) {
                        // The prompt has authorized the cipher, so it can now decrypt the
                        // Base64-decoded appUnlockSecret. The plaintext is stored again in Base64.
                        val decodeCredSecret = decodedCipher.doFinal(b64Decode(prefs.appUnlockSecret))
                        Locator.setAppSecret(b64Encode(decodeCredSecret))
                    }

                    // 32 random bytes serve as the WebAuthn credential id and, Base64-encoded, as
                    // part of the keystore alias.
                    val credentialId = ByteArray(32)
                    SecureRandom().nextBytes(credentialId)
                    // validatePasskey rebuilds this alias from the credential id it receives, so
                    // this format has to stay identical in both places.
                    val keyBuilder = KeyGenParameterSpec.Builder(
                        "opa-${b64Encode(credentialId)}",
                        KeyProperties.PURPOSE_SIGN
                    )

                    // SHA-256 with P-256 matches both the SHA256withECDSA signer in
                    // validatePasskey and the ES256 algorithm reported in the response.
                    keyBuilder.setDigests(KeyProperties.DIGEST_SHA256)
                    keyBuilder.setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    // setIsStrongBoxBacked is only called on devices that declare the StrongBox
                    // feature, so elsewhere inStrongbox has no effect and the key goes to the
                    // default keystore.
                    if (this@OpenPasskeyAuthActivity.applicationContext.packageManager.hasSystemFeature(
                            PackageManager.FEATURE_STRONGBOX_KEYSTORE
                        )) {
                        keyBuilder.setIsStrongBoxBacked(inStrongbox)
                    }

                    keyBuilder.setUserAuthenticationRequired(true)
                    // A timeout of 0 allows no time-based unlock, so every signing operation must
                    // be authorized on its own. That is why validatePasskey passes its Signature
                    // to the prompt as a CryptoObject; that prompt takes a strong biometric.
                    keyBuilder.setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL or KeyProperties.AUTH_BIOMETRIC_STRONG)
                    // The key can only be used while the device is unlocked.
                    keyBuilder.setUnlockedDeviceRequired(true)
                    // Enrolling a new fingerprint or face leaves this key usable.
                    keyBuilder.setInvalidatedByBiometricEnrollment(false)

                    val keySpec = keyBuilder.build()

                    val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")

                    // A StrongBox that can't hold the key refuses it when the pair is generated.
                    val keyPair = try {
                        keyPairGenerator.initialize(keySpec)
                        keyPairGenerator.generateKeyPair()
                    } catch (e: android.security.keystore.StrongBoxUnavailableException) {
                        Toast.makeText(
                            this@OpenPasskeyAuthActivity.applicationContext,
                            R.string.error_in_passkey_creation, Toast.LENGTH_LONG).show()
                        finish()
                        return
                    }

                    // The id returned here is used both for the stored record and for the RP hash
                    // inside authenticatorData, so both refer to the same RP.
                    val relyingPartyID = OpenPasskeyAuthUtils.validateRpId(appInfo, options.rp.id)

                    // The keystore is opened again to read the entry just created and learn where
                    // it actually lives.
                    val keyStore = KeyStore.getInstance("AndroidKeyStore")
                    keyStore.load(null)
                    val keyEntry: KeyStore.Entry = keyStore.getEntry(
                        "opa-${b64Encode(credentialId)}",
                        null
                    )

                    // Stays -2 when the entry is not a private key entry or KeyInfo cannot be
                    // read.
                    var securityLevel = -2

                    if (keyEntry is KeyStore.PrivateKeyEntry) {
                        val privateKey = keyEntry.privateKey

                        // Get the factory instance for the key's algorithm and provider.
                        val factory = KeyFactory.getInstance(privateKey.algorithm, "AndroidKeyStore")

                        // Retrieve the KeyInfo, which contains the security level
                        try {
                            // KeyInfo reports the real security level, which can differ from the
                            // one requested through inStrongbox.
                            securityLevel = factory.getKeySpec(privateKey, KeyInfo::class.java).securityLevel
                        } catch (e: InvalidKeySpecException) {
                            securityLevel = -2
                        }
                    }

                    // Saved before the response is built. handleKeyGetRequest later loads this
                    // record by the same relying-party id and credential id to get the user
                    // handle.
                    CredentialDataManager.save(this@OpenPasskeyAuthActivity, CredentialDataManager.Credential(
                        relyingPartyID,
                        options.rp.name,
                        credentialId,
                        options.user.id,
                        options.user.displayName,
                        "",
                        securityLevel
                    ))

                    // Receives the COSE-encoded public key from getPublicKeyFromKeyPair, the
                    // origin derived from the calling app, the package name and the caller's
                    // clientDataHash.
                    val response = AuthenticatorAttestationResponse(
                        options,
                        credentialId,
                        getPublicKeyFromKeyPair(keyPair),
                        OpenPasskeyAuthUtils.appInfoToOrigin(appInfo),
                        true,
                        true,
                        true,
                        true,
                        appInfo.packageName,
                        clientDataHash
                    )

                    val cred = FidoPublicKeyCredential(credentialId, response, "platform")


                    val result = Intent()
                    // Adds publicKey, publicKeyAlgorithm and authenticatorData to the JSON before
                    // it is returned.
                    val authenticationResponse = populateEasyAccessorFields(cred.json(), relyingPartyID, keyPair, credentialId)
                    Log.d("OPA", "RESPONSE: $authenticationResponse")
                    val createPublicKeyCredentialResponse = CreatePublicKeyCredentialResponse(
                        authenticationResponse
                    )


                    // The response is written into a fresh Intent that becomes the activity
                    // result, which the credential framework then reads.
                    PendingIntentHandler.setCreateCredentialResponse(result, createPublicKeyCredentialResponse)
                    setResult(Activity.RESULT_OK, result)
                    finish()
                }
            })



        // Only strong biometrics are allowed. Without device credentials in the allowed set, the
        // prompt requires the negative button text given here.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(application.getString(R.string.use_screen_lock))
            .setSubtitle(application.getString(R.string.create_passkey_for) + " " + options.rp.name)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText(application.getString(R.string.cancel))
            .build()

        // With app lock on, the prompt must authorize the unlock cipher. If no cipher is
        // available, the request is cancelled before any prompt appears.
        if (prefs.appLock) {
            val unlockCipher = BiometricUnlock.unlockAppSecretCypher()
            if (unlockCipher == null) {
                setResult(RESULT_CANCELED)
                finish()
                return
            }
            biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(unlockCipher))
        } else {
            biometricPrompt.authenticate(promptInfo)
        }

    }

    /**
     * Decodes the attestation JSON, sets ES256 (-7), the Base64 public key and a freshly built
     * authenticatorData, then encodes it again. It keeps whatever clientDataJSON and
     * attestationObject were already present.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun populateEasyAccessorFields(json: String, rpid: String, keyPair: KeyPair, credentialId: ByteArray): String {
        val originalJson = Json.decodeFromString<CreatePublicKeyCredentialResponseJson>(json)

        // ---- self-populating fields ----
        originalJson.response.publicKeyAlgorithm = -7  // ES256

        // encoded of a keystore EC public key is the X.509 SubjectPublicKeyInfo DER, so this field
        // carries SPKI and not the COSE form.
        originalJson.response.publicKey = b64Encode(keyPair.public.encoded)

        originalJson.response.authenticatorData = getAuthData(rpid, credentialId, keyPair)
        Log.d("OPA", "PUBLIC KEY: ${originalJson.response.publicKey}")
        Log.d("OPA", "=== populateEasyAccessorFields AFTER === ${Json.encodeToString(originalJson)}")

        return Json.encodeToString(originalJson)
    }

    /**
     * Builds the authenticator data bytes in this order: a 32-byte SHA-256 of the RP id, one flags
     * byte, a 4-byte counter, a 16-byte AAGUID, a 2-byte id length, the credential id and the COSE
     * key. With a 32-byte id and the 77-byte COSE key that gives 32+1+4+16+2+32+77 = 164 bytes,
     * returned as Base64.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun getAuthData(rpid: String, credentialRawId: ByteArray, keyPair: KeyPair): String {
        val AAGUID = "00000000000000000000000000000000"
        // chunked(2) parses hex pairs, so an odd length would leave a dangling nibble.
        check(AAGUID.length % 2 == 0) { "AAGUID Must have an even length" }
        // toByteArray() encodes with UTF-8, so the hash covers the RP id's UTF-8 bytes.
        val rpHash = MessageDigest.getInstance("SHA-256").digest(rpid.toByteArray())
        val flags = 0x5D.toByte()
        // The signature counter is always zero here.
        val counter = byteArrayOf(0, 0, 0, 0)

        // 32 hex characters give the 16 AAGUID bytes.
        val AAGUIDBytes = AAGUID.chunked(2).map() { it.toInt(16).toByte() }.toByteArray()

        // High byte 0, low byte the id length. For the 32-byte ids made in this class that gives
        // 00 20.
        val credentialIdLength = byteArrayOf(0, credentialRawId.size.toByte())

        val coseEncodedCredentialPublicKey = getPublicKeyFromKeyPair(keyPair)

        val authData = rpHash + flags + counter + AAGUIDBytes + credentialIdLength + credentialRawId + coseEncodedCredentialPublicKey
        return b64Encode(authData)
    }

    /**
     * Returns the 77-byte COSE_Key for a P-256 public key: a 10-byte header, 32-byte x, 3-byte
     * header and 32-byte y. It returns an empty array for a null pair, a non-EC key or a
     * coordinate wider than 256 bits.
     */
    private fun getPublicKeyFromKeyPair(keyPair: KeyPair?): ByteArray {
        if (keyPair == null) {
            return ByteArray(0)
        }

        // Expect EC keys
        if (keyPair.public !is ECPublicKey) {
            return ByteArray(0)
        }

        val w = (keyPair.public as ECPublicKey).w
        // Checking the width first ensures bigIntToByteArray32 never drops significant bytes from
        // a coordinate.
        if (w.affineX.bitLength() > 256 || w.affineY.bitLength() > 256) {
            return ByteArray(0)
        }

        val x = bigIntToByteArray32(w.affineX)
        val y = bigIntToByteArray32(w.affineY)
        // COSE_Key prefixes for an EC2 P-256 key: kty, alg (ES256), crv, then x and y as 32 byte strings
        val xPrefix = "A5010203262001215820".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val yPrefix = "225820".chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        return xPrefix + x + yPrefix + y
    }

    /**
     * Converts a non-negative coordinate into exactly 32 big-endian bytes. toByteArray() is two's
     * complement, so a value with its top bit set comes back as 33 bytes with a leading zero.
     * Example: 33 bytes lose their first byte, and a 31-byte value is padded to 63 bytes, whose
     * last 32 are one zero followed by the 31 bytes.
     */
    private fun bigIntToByteArray32(bigInteger: BigInteger): ByteArray {
        var byteArray = bigInteger.toByteArray()

        // Pad the byte array to 32 bytes
        if (byteArray.size < 32) {
            val padded = ByteArray(32)
            byteArray = padded + byteArray
        }

        // Ensure the array is exactly 32 bytes (removes sign byte if necessary)
        return byteArray.copyOfRange(byteArray.size - 32, byteArray.size)
    }

    /**
     * Converts the androidx creation options into the hardware FIDO2 library's domain types, wraps
     * them in a PublicKeyCredentialCreate command and shows the WebauthnDialogFragment. The
     * callback turns the authenticator's attestation into the JSON returned to the caller.
     */
    private fun createHardwareKeyPasskey(requestJson: String, appInfo: CallingAppInfo, clientDataHash: ByteArray?) {
        val options =  PublicKeyCredentialCreationOptions(requestJson)

        val credentialId = ByteArray(32)
        SecureRandom().nextBytes(credentialId)

        Log.d("OPA", "Creating request")
        val rp = PublicKeyCredentialRpEntity.create(options.rp.id, options.rp.name, null)
        val user = PublicKeyCredentialUserEntity.create(options.user.id, options.user.name, options.user.displayName, null)
        val challenge = options.challenge
        // mapNotNull drops each parameter whose algorithm id CoseAlg.fromIdentifier does not
        // return, so only algorithms the library knows reach the authenticator.
        val pubKeyCredParams = options.pubKeyCredParams
            .mapNotNull { param ->
                val alg = CoseIdentifiers.CoseAlg.fromIdentifier(param.alg.toInt())
                if (alg != null) {
                    de.dranonor.hw.fido2.domain.PublicKeyCredentialParameters.createSingle(
                        PublicKeyCredentialType.fromString(param.type),
                        alg
                    )
                } else null
            }

        val timeout = options.timeout
        // The attachment and userVerification strings are converted through the library's
        // fromString methods.
        val authenticatorSelection = AuthenticatorSelectionCriteria.create(
            AuthenticatorAttachment.fromString(options.authenticatorSelection.authenticatorAttachment),
            options.authenticatorSelection.requireResidentKey,
            UserVerificationRequirement.fromString(options.authenticatorSelection.userVerification),
        )
        // Every exclude entry is kept, and each of its transport strings is converted.
        val excludeCredentials = options.excludeCredentials
            .map { param ->
                val type = PublicKeyCredentialType.fromString(param.type)
                val id = param.id

                val transports = param.transports.map { s -> AuthenticatorTransport.fromString(s) }

                de.dranonor.hw.fido2.domain.PublicKeyCredentialDescriptor.create(
                    type,
                    id,
                    transports
                )
            }
        val attestation = AttestationConveyancePreference.fromString(options.attestation)

        // clientDataHash is passed on unchanged, so the hardware command uses the hash supplied by
        // the caller.
        val makeCredentialOptions = de.dranonor.hw.fido2.domain.create.PublicKeyCredentialCreationOptions.create(rp, user, challenge, pubKeyCredParams, timeout, authenticatorSelection, excludeCredentials, attestation, clientDataHash)

        // The origin is derived from the calling app's info, as on the device-key path.
        val command = PublicKeyCredentialCreate.create(
            OpenPasskeyAuthUtils.appInfoToOrigin(appInfo),
            appInfo.packageName,
            makeCredentialOptions
        )

        // Dialog options are read from the user preferences each time a dialog is created.
        val dialog = WebauthnDialogFragment.newInstance(command, webauthnDialogOption())

        // Only an AuthenticatorAttestationResponse result is turned into a create response.
        dialog.setOnMakeCredentialCallback { result ->
            if (result.response() is de.dranonor.hw.fido2.domain.create.AuthenticatorAttestationResponse) {
                val response =
                    result.response() as de.dranonor.hw.fido2.domain.create.AuthenticatorAttestationResponse
                Log.d("OPA", "Got create credential response: ${b64Encode(response.clientDataJson())}")
                Log.d("OPA", "Attestation: ${b64Encode(response.attestationObject())}")

                val clientDataJSONBytes = response.clientDataJson()

                val attestationBytes = response.attestationObject()
                val authData = response.authenticatorData()

                // The raw id goes in as Base64, with "platform" as attachment and "public-key" as
                // type.
                val answer = HardwareKeyCreationResponse(
                    clientDataJSONBytes,
                    attestationBytes,
                    authData,
                    b64Encode(result.rawId()),
                    "platform",
                    "public-key"
                )

                val finalResponse = answer.json()

                val resultIntent = Intent()
                val createPublicKeyCredentialResponse = CreatePublicKeyCredentialResponse(
                    finalResponse
                )

                PendingIntentHandler.setCreateCredentialResponse(resultIntent, createPublicKeyCredentialResponse)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        dialog.show(supportFragmentManager)
    }

    /**
     * Reads the credential id from the bundle, loads the stored record to get its user handle,
     * then passes everything to validatePasskey. Only the first credential option is used, and
     * casting it throws if it is not a GetPublicKeyCredentialOption.
     */
    private fun handleKeyGetRequest(getRequest: ProviderGetCredentialRequest, credentialData: Bundle) {
        val request = getRequest.credentialOptions
        val credentialId = credentialData.getString("credentialId")
        val options = PublicKeyCredentialRequestOptions((request[0] as GetPublicKeyCredentialOption).requestJson)

        // The bundle holds the id as Base64, the same form used in the keystore alias.
        val credId = b64Decode(credentialId)

        // The RP id is validated against the calling app before it is used as the lookup key.
        val rp = OpenPasskeyAuthUtils.validateRpId(getRequest.callingAppInfo, options.rpId)

        // The preferences are read with a blocking call, and useStoredSecretUnlessLocked runs
        // before CredentialDataManager.load.
        Locator.useStoredSecretUnlessLocked(runBlocking { Locator.userPreferencesRepository.userPreferences.first() })
        // Either !! throws if the id could not be decoded or no record exists for this RP and id.
        val userHandle = CredentialDataManager.load(this, rp, credId!!)!!.userHandle

        val origin = OpenPasskeyAuthUtils.appInfoToOrigin(getRequest.callingAppInfo)

        val packageName = getRequest.callingAppInfo.packageName

        val clientDataHash = (request[0] as GetPublicKeyCredentialOption).clientDataHash

        val requestJson = (request[0] as GetPublicKeyCredentialOption).requestJson

        validatePasskey(requestJson, origin, packageName, userHandle, credId, clientDataHash)
    }

    /**
     * Prepares the assertion, readies a SHA256withECDSA Signature with the keystore key and its
     * data, and signs only in the prompt's success callback through the CryptoObject. A missing
     * keystore entry cancels the request before any prompt appears.
     */
    fun validatePasskey(requestJson: String, origin: String, packageName: String, uid: ByteArray, credId: ByteArray, clientDataHash: ByteArray?) {
        val options =  PublicKeyCredentialRequestOptions(requestJson)

        // The response supplies both dataToSign for the signer and the client JSON and
        // authenticator data that are returned.
        val response = AuthenticatorAssertionResponse(options, credId, origin, true, true, true, true, uid, packageName, clientDataHash)

        val ks = KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)
        val entry: KeyStore.Entry = ks.getEntry(
            "opa-${b64Encode(credId)}",
            null
        )
        // Without a private key under the "opa-" alias, the request is cancelled.
        if (entry !is KeyStore.PrivateKeyEntry) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        val signature = Signature.getInstance("SHA256withECDSA")

        // initSign succeeds before authentication because the keystore asks for user authorization
        // only when sign() runs.
        signature.initSign(entry.privateKey)

        // All data is fed in now, so only sign() remains once the prompt succeeds.
        signature.update(response.dataToSign())

        val executor = mainExecutor

        val biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                setResult(RESULT_CANCELED)
                finish()
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)

                // This is the Signature passed in through the CryptoObject, now authorized by the
                // prompt.
                val signature = result.cryptoObject?.signature
                if (signature == null) {
                    setResult(RESULT_CANCELED)
                    finish()
                    return
                }

                // The same response type as the hardware path is reused, with uid as the user
                // handle and the new signature.
                val auth = HardwareKeyAuthenticationResponse(
                    response.clientJson.toString().toByteArray(),
                    uid,
                    response.authenticatorData,
                    signature.sign()
                )

                val cred = FidoPublicKeyCredential(
                    credId,
                    auth,
                    "platform"
                )

                val resultIntent = Intent()
                PendingIntentHandler.setGetCredentialResponse(
                    resultIntent, GetCredentialResponse(
                        androidx.credentials.PublicKeyCredential(
                            cred.json()
                        )
                    )
                )
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }

            // A failed attempt keeps the prompt open, so nothing is done here.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }
        })

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(application.getString(R.string.use_screen_lock))
            .setSubtitle(application.getString(R.string.use_passkey_for) + " " + options.rpId)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText(application.getString(R.string.cancel))
            .build()

        // Passing the Signature as a CryptoObject means a successful prompt authorizes exactly
        // this signing operation.
        biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(signature))
    }


    /**
     * Converts the androidx request options into the hardware library's get options and shows the
     * WebauthnDialogFragment. The callback turns the authenticator's assertion into a
     * GetCredentialResponse. Only the first credential option is read.
     */
    private fun handleHardwareKeyGetRequest(getRequest: ProviderGetCredentialRequest) {
        val request = getRequest.credentialOptions
        val options = PublicKeyCredentialRequestOptions((request[0] as GetPublicKeyCredentialOption).requestJson)

        val callingAppInfo = getRequest.callingAppInfo

        val origin = OpenPasskeyAuthUtils.appInfoToOrigin(callingAppInfo)
        val relyingPartyID = OpenPasskeyAuthUtils.validateRpId(callingAppInfo, options.rpId)
        val packageName = callingAppInfo.packageName
        val clientDataHash = (request[0] as GetPublicKeyCredentialOption).clientDataHash
        val challenge = options.challenge
        val timeout = options.timeout

        // Any value other than "required" or "discouraged", including an absent one, becomes
        // PREFERRED.
        val verificationRequirement = when (options.userVerification) {
            "required" -> UserVerificationRequirement.REQUIRED;
            "discouraged" -> UserVerificationRequirement.DISCOURAGED
            else -> { UserVerificationRequirement.PREFERRED }
        }
        val assertionRequestOptionsBuilder = de.dranonor.hw.fido2.domain.get.PublicKeyCredentialRequestOptions.create(challenge, timeout, relyingPartyID, null, verificationRequirement, clientDataHash)

        val webAuthnCommand = PublicKeyCredentialGet.create(
            origin,
            packageName,
            assertionRequestOptionsBuilder
        )


        val dialogFragment = WebauthnDialogFragment.newInstance(webAuthnCommand, webauthnDialogOption())
        // The response JSON uses the authenticator's raw id, and an AuthenticatorAssertionResponse
        // result produces the OK result.
        dialogFragment.setOnGetAssertionCallback { result ->

            if (result.response() is de.dranonor.hw.fido2.domain.get.AuthenticatorAssertionResponse) {
                val response =
                    result.response() as de.dranonor.hw.fido2.domain.get.AuthenticatorAssertionResponse

                val answer = HardwareKeyAuthenticationResponse(
                    response.clientDataJson(),
                    response.userHandle(),
                    response.authenticatorData(),
                    response.signature()
                )

                val resultIntent = Intent()
                PendingIntentHandler.setGetCredentialResponse(
                    resultIntent, GetCredentialResponse(
                        androidx.credentials.PublicKeyCredential(
                            FidoPublicKeyCredential(
                                result.rawId(),
                                answer,
                                "platform"
                            ).json()
                        )
                    )
                )
                setResult(Activity.RESULT_OK, resultIntent)
                this.finish()
            }
            setResult(Activity.RESULT_CANCELED)
            this.finish()
        }
        dialogFragment.show(this.supportFragmentManager)
    }

    /**
     * Loads the WebAuthn dialog preferences with a blocking call, falls back to the defaults if
     * none are loaded, and maps them onto the dialog builder. Screenshots are blocked unless
     * allowScreenshots is set.
     */
    private fun webauthnDialogOption(): WebauthnDialogOptions {
        var prefs = UserPreferences(true, false, false, false, false)

        runBlocking {
            // Same out-parameter pattern as the StrongBox preferences: a null element keeps the
            // fallback.
            prefs = Ref.ObjectRef<UserPreferences?>().also { loadWebauthnPrefs(it) }.element ?: prefs
        }

        return WebauthnDialogOptions.builder()
            .setTitle("OPA: Hardware Passkey Communication")
            .setShowSdkLogo(false)
            .setPreventScreenshots(!prefs.allowScreenshots)
            .setScramblePinLayout(prefs.scramblePin)
            .setAllowKeyboard(prefs.allowKeyboard)
            .setTheme(R.style.HwSecurity_Dialog)
            .build()
    }

}
