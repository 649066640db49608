/*
 * Answers Android Credential Manager passkey requests in one of two ways: with a key generated in
 * the AndroidKeyStore on this device, or by passing the WebAuthn ceremony to an external security
 * key through WebauthnDialogFragment. onCreate picks the path from the intent action and the
 * CREDENTIAL_DATA bundle. Each path then runs one user interaction, a BiometricPrompt or the
 * hardware-key dialog, whose callback builds the response JSON, stores it in a result Intent
 * through PendingIntentHandler and finishes. Device keys are tied to saved credential records by
 * the alias "opa-" plus the Base64 of the credential ID, which creation writes and assertion reads
 * back. User preferences from Locator's repository decide StrongBox use and the hardware dialog
 * options.
 */
package de.quaravik.openPasskeyAuth

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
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
import de.dranonor.hw.fido2.internal.webauthn.WebauthnCommand
import de.dranonor.hw.fido2.ui.WebauthnDialogFragment
import de.dranonor.hw.fido2.ui.WebauthnDialogOptions
import de.quaravik.openPasskeyAuth.utils.CredentialDataManager
import de.quaravik.openPasskeyAuth.utils.DeviceKeyAuthenticationResponse
import de.quaravik.openPasskeyAuth.utils.HardwareKeyAuthenticationResponse
import de.quaravik.openPasskeyAuth.utils.HardwareKeyCreationResponse
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils.b64Encode
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps no state in fields. Each request's data travels through method parameters and the callback
 * closures, so everything needed to answer a request must be passed along explicitly.
 */
class OpenPasskeyAuthActivity : AppCompatActivity() {

    /**
     * Dispatches on the intent action. A get request goes to the device-key path when the
     * CREDENTIAL_DATA bundle is present and to the hardware-key path otherwise. A create request
     * uses the bundle's accountId to choose between the two.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent != null) {
            if (intent.action == "de.quaravik.openPasskeyAuth.action.GET_PASSKEY") {
                // The !! makes a GET_PASSKEY intent without a provider get request throw here
                // instead of continuing.
                val request = PendingIntentHandler.retrieveProviderGetCredentialRequest(intent)!!
                // The presence of this bundle alone marks the request as one for a device-bound
                // key.
                val extras = intent.getBundleExtra("de.quaravik.openPasskeyAuth.CREDENTIAL_DATA")
                if (extras != null) {
                    handleKeyGetRequest(request, extras)
                } else {
                    handleHardwareKeyGetRequest(request)
                }
            } else if (intent.action == "de.quaravik.openPasskeyAuth.action.CREATE_PASSKEY") {
                val request = PendingIntentHandler.retrieveProviderCreateCredentialRequest(intent)
                val extras = intent.getBundleExtra("de.quaravik.openPasskeyAuth.CREDENTIAL_DATA")
                // When there is no bundle or no accountId, authKind is null, so the create request
                // falls through to the hardware-key path below.
                val authKind = extras?.getString("accountId")
                // Create requests that are missing or are not public-key requests are skipped, and
                // no dialog or prompt is shown for them.
                if (request != null && request.callingRequest is CreatePublicKeyCredentialRequest) {
                    val creationRequest = request.callingRequest as CreatePublicKeyCredentialRequest
                    if (authKind == "DEVICE_ACCOUNT_ID") {
                        createDevicePasskeyStrongBoxDialog(creationRequest.requestJson, request.callingAppInfo, creationRequest.clientDataHash)
                    } else {
                        createHardwareKeyPasskey(creationRequest.requestJson, request.callingAppInfo, creationRequest.clientDataHash)
                    }
                }
            }
        }
    }


    /**
     * Decides whether the StrongBox choice dialog is shown before creating a device passkey. A
     * dialog is shown only when the strongBoxKey preference is set; both dialogs end in
     * createDevicePasskey or in finish().
     */
    private fun createDevicePasskeyStrongBoxDialog(requestJson: String, callingAppInfo: CallingAppInfo, clientDataHash: ByteArray?) {
        // Initial value that the runBlocking block below replaces. runBlocking holds the calling
        // thread until the preferences flow emits its first value.
        var preferences = UserPreferences(true, false, false, false, false)
        runBlocking {
            preferences = Locator.userPreferencesRepository.userPreferences.first()
        }

        if (preferences.strongBoxKey) {
            //first ensure that it (1) is supported and (2) the user consents (a super-duper secret flag is enabled)
            if (checkStrongBoxAvailability()) {
                // StrongBox available: let the user choose where the key is stored
                setContent {
                    // The remembered flag hides the dialog once a button is pressed.
                    // onDismissRequest is empty, so tapping outside or pressing back leaves the
                    // dialog open until a button is chosen.
                    var showDialog by remember { mutableStateOf(true) }
                    if (showDialog) {
                        AlertDialog(
                            onDismissRequest = { },
                            confirmButton = {
                                Button(onClick = {
                                    showDialog = false
                                    createDevicePasskey(requestJson, callingAppInfo, clientDataHash, true)
                                }) {
                                    // The confirm button passes putInStrongBox = true to
                                    // createDevicePasskey.
                                    Text(text = "Proceed with GoogleKeyAttestation")
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            dismissButton = {
                                Button(onClick = {
                                    showDialog = false
                                    createDevicePasskey(requestJson, callingAppInfo, clientDataHash, false)
                                }) {
                                    // The dismiss button creates the key with putInStrongBox =
                                    // false, leaving storage to the keystore default.
                                    Text(text = "Proceed with TEE")
                                }
                            },
                            icon = { Icon(imageVector = Icons.Default.Info, contentDescription = null) },
                            title = { Text(text = stringResource(R.string.strongbox_available)) },
                            text = { Text(text = "Choose where the new passkey is stored.") }
                        )
                    }
                }
            } else {
                // StrongBox unavailable: inform the user
                setContent {
                    // Same dialog pattern as above, but here "Ignore" continues without StrongBox,
                    // while "Ok" finishes without setting a result.
                    var showDialog by remember { mutableStateOf(true) }
                    if (showDialog) {
                        AlertDialog(
                            onDismissRequest = { },
                            confirmButton = {
                                Button(onClick = {
                                    showDialog = false
                                    createDevicePasskey(requestJson, callingAppInfo, clientDataHash, false)
                                }) {
                                    Text(text = "Ignore")
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            dismissButton = {
                                Button(onClick = {
                                    showDialog = false
                                    finish()
                                }) {
                                    Text(text = "Ok")
                                }
                            },
                            icon = { Icon(imageVector = Icons.Default.Warning, contentDescription = null) },
                            title = { Text(text = stringResource(R.string.strongbox_unavailable)) },
                            text = { Text(text = "StrongBox is not available on this device.") }
                        )
                    }
                }
            }
        } else {
            // StrongBox not requested
            createDevicePasskey(requestJson, callingAppInfo, clientDataHash, false)
        }
    }

    /**
     * Delegates to the shared utility with the application context, so the check does not depend
     * on this activity's lifecycle.
     */
    private fun checkStrongBoxAvailability(): Boolean =
        OpenPasskeyAuthUtils.checkStrongBoxAvailability(applicationContext)

    /**
     * Shows a BiometricPrompt, and only its success callback creates the key, saves the credential
     * record and returns the attestation. Errors, including Cancel, finish without a result, and
     * putInStrongBox only takes effect on devices that report the StrongBox feature.
     */
    fun createDevicePasskey(
        requestJson: String, callingAppInfo: CallingAppInfo,
        clientDataHash: ByteArray?, putInStrongBox: Boolean
    ) {
        //Create a new device-bound key passkey
        //(Show authentication screen and issue passkey)
        val request = PublicKeyCredentialCreationOptions(requestJson)
        // With the main executor, all callbacks below run on the UI thread, where setResult,
        // finish and Toast calls belong.
        val executor: Executor = mainExecutor
        val biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // BiometricPrompt reports each rejected attempt here while the prompt is still
                // open for a retry, so the flow goes on.
                override fun onAuthenticationFailed() {
                    // Only the superclass call runs, so the prompt stays open for another try.
                    super.onAuthenticationFailed()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // BiometricPrompt also reports a tap on the "Cancel" negative button through
                    // this callback, so cancelling ends the activity here.
                    finish()
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // The 32 random bytes become the credential ID, and their Base64 form becomes
                    // the keystore alias. validatePasskey later rebuilds the same "opa-" alias
                    // from the credential ID to find this key.
                    val credentialId = ByteArray(32)
                    SecureRandom().nextBytes(credentialId)
                    val keyBuilder = KeyGenParameterSpec.Builder(
                        "opa-" + OpenPasskeyAuthUtils.b64Encode(
                            credentialId
                        ), KeyProperties.PURPOSE_SIGN
                    )
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    // Both conditions are required: the user's choice alone does not request
                    // StrongBox on a device without the feature.
                    if (applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE) && putInStrongBox) {
                        keyBuilder.setIsStrongBoxBacked(true)
                    }
                    val keyGen =
                        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                    // generateKeyPair throws StrongBoxUnavailableException when StrongBox was
                    // requested but can't hold the key. The activity then finishes without setting a
                    // result.
                    val keyPair = try {
                        // The spec is built only here, so StrongBox failures surface inside this
                        // try block.
                        keyGen.initialize(keyBuilder.build())
                        keyGen.generateKeyPair()
                    } catch (e: StrongBoxUnavailableException) {
                        Toast.makeText(
                            applicationContext,
                            R.string.error_in_passkey_creation,
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                        // Returns from the callback only; the activity is already finishing.
                        return
                    }
                    val rpId =
                        OpenPasskeyAuthUtils.validateRpId(callingAppInfo, request.rp.id)
                    // load(null) must run before the AndroidKeyStore can be queried; the entry is
                    // then read back to learn where the new key lives.
                    val keyStore = KeyStore.getInstance("AndroidKeyStore")
                    keyStore.load(null)
                    val entry =
                        keyStore.getEntry("opa-" + OpenPasskeyAuthUtils.b64Encode(credentialId), null)
                    val securityLevel: Int

                    if (entry is KeyStore.PrivateKeyEntry) {
                        val pk: PrivateKey = entry.privateKey
                        val factory =
                            KeyFactory.getInstance(pk.algorithm, "AndroidKeyStore")
                        // Asks the keystore's KeyFactory for the key's KeyInfo, which reports its
                        // security level, such as TEE or StrongBox. The value is saved with the
                        // credential, and SECURITY_LEVEL_UNKNOWN is stored when the spec cannot be
                        // read.
                        securityLevel = try {
                            val ki = factory.getKeySpec(
                                pk,
                                KeyInfo::class.java
                            )
                            ki.securityLevel
                        } catch (e: InvalidKeySpecException) {
                            KeyProperties.SECURITY_LEVEL_UNKNOWN
                        }
                    } else {
                        securityLevel = KeyProperties.SECURITY_LEVEL_UNKNOWN
                    }

                    //Save passkey
                    CredentialDataManager.save(
                        this@OpenPasskeyAuthActivity,
                        CredentialDataManager.Credential(
                            rpId, request.rp.name, credentialId,
                            request.user.id, request.user.displayName, "", securityLevel
                        )
                    )
                    // The response receives the COSE-encoded public key built by
                    // getPublicKeyFromKeyPair and the origin derived from the calling app.
                    val response = AuthenticatorAttestationResponse(
                        request, credentialId, getPublicKeyFromKeyPair(keyPair),
                        OpenPasskeyAuthUtils.appInfoToOrigin(callingAppInfo), true, true, true, true,
                        callingAppInfo.packageName, clientDataHash
                    )
                    // The credential ID serves as the credential's id, and the attachment is
                    // reported as "platform".
                    val credential =
                        FidoPublicKeyCredential(credentialId, response, "platform")
                    // The library's JSON is decoded, extended with the public key, its algorithm
                    // and rebuilt authenticator data, and encoded again before being returned.
                    val rawResponse: String = populateEasyAccessorFields(credential.json(), rpId, keyPair, credentialId)
                    val result = Intent()
                    Log.d("OPA", "RESPONSE: $rawResponse")
                    val createPublicKeyCredentialResponse =
                        CreatePublicKeyCredentialResponse(rawResponse)
                    PendingIntentHandler.setCreateCredentialResponse(
                        result,
                        createPublicKeyCredentialResponse
                    )
                    // The result Intent carries the response that PendingIntentHandler stored;
                    // finish() delivers it to the caller.
                    setResult(Activity.RESULT_OK, result)
                    finish()
                }
            })
        // BIOMETRIC_STRONG does not allow device credentials, so a negative button text is
        // required. That button's label is what the error callback receives as a cancel.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Use your screen lock")
            .setSubtitle("Create passkey for " + request.rp.name)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText("Cancel")
            .build()
        // Returns immediately; key creation happens later in the success callback.
        biometricPrompt.authenticate(promptInfo)
    }

    // JSON form of the create-credential response, used to fill in the extra response fields
    @Serializable
    private data class CreatePublicKeyCredentialResponseJson(
            val id: String,
            val rawId: String,
            val response: Response,
            val authenticatorAttachment: String?,
            val clientExtensionResults: EmptyClass = EmptyClass(),
            val type: String
        ) {
            /**
             * Mirrors the inner "response" object. authenticatorData, publicKey and
             * publicKeyAlgorithm are vars so that populateEasyAccessorFields can fill them after
             * decoding.
             */
            @Serializable
            data class Response(
                val clientDataJSON: String? = null,
                var authenticatorData: String? = null,
                val transports: List<String>? = listOf("internal"),
                var publicKey: String? = null,
                var publicKeyAlgorithm: Long? = null,
                val attestationObject: String?
            )

            /**
             * A class with no properties, which serialises as an empty JSON object, {}.
             */
            @Serializable
            class EmptyClass
        }

    /**
     * Decoding uses the default Json settings, so input with keys this class does not declare
     * throws. Keys without defaults, such as id, rawId, type and attestationObject, must be
     * present.
     */
    private fun populateEasyAccessorFields(json: String, rpid: String, keyPair: KeyPair, credentialId: ByteArray): String {
        var origResponse = Json.decodeFromString<CreatePublicKeyCredentialResponseJson>(json)
        // Sets the COSE algorithm identifier for ECDSA with SHA-256, which matches the secp256r1
        // key with SHA-256 generated in createDevicePasskey.
        origResponse.response.publicKeyAlgorithm = -7
        val pk = keyPair.public
        // PublicKey.encoded gives the key in X.509 SubjectPublicKeyInfo DER form, which is then
        // Base64-encoded.
        origResponse.response.publicKey = b64Encode(pk.encoded)
        // Rebuilds authenticator data from the same rpId, credential ID and key pair that the
        // attestation response used.
        origResponse.response.authenticatorData = getAuthData(rpid, credentialId, keyPair)
        Log.d("OPA", "PUBLIC KEY: ${origResponse.response.publicKey}")
        Log.d("OPA", "=== populateEasyAccessorFields AFTER === " + Json.encodeToString(origResponse))

        return Json.encodeToString(origResponse)
    }

    /**
     * Concatenates the authenticator data fields in order and returns them Base64-encoded. The
     * rpId is hashed from its default-charset bytes, and the public key comes from
     * getPublicKeyFromKeyPair.
     */
    private fun getAuthData(rpid: String, credentialRawId: ByteArray, keyPair: KeyPair): String {
        //SHA-256 Hash of the RP ID associated with the credential.
        //Flags (bit 0 is the least significant bit):
        //Bit 0: User Present (UP) result.
        //Bit 2: User Verified (UV) result.
        //Bit 3: Backup Eligibility (BE). Backup Eligibility: Eligible / Not Eligible.
        //Bit 4: Backup State (BS). Backup State: Current / Not Current.
        //Bit 6: Attested credential data included (set).
        //Bit 7: Extension data included (if any)

        // Layout: rpId hash, flags, signature counter, AAGUID, credential ID length, credential ID, credential public key
        val hashedRpId = MessageDigest.getInstance("SHA-256").digest(rpid.toByteArray()) // 32 bytes
        // Sets bits 0, 2, 3, 4 and 6: 1 + 4 + 8 + 16 + 64 = 93, or 0x5D. Bit 7 stays clear, so no
        // extension data follows.
        val flags: ByteArray = byteArrayOf((1 shl 0 or (1 shl 2) or (1 shl 3) or (1 shl 4) or (1 shl 6)).toByte()) // 1 byte
        // The signature counter is always zero for keys created here.
        val signatureCounter: ByteArray = byteArrayOf(0x00, 0x00, 0x00, 0x00) // 4 bytes
        val hexAguid = "00000000000000000000000000000000"
        if (hexAguid.length % 2 != 0) {
            throw IllegalStateException("AAGUID Must have an even length")
        }
        // Each pair of hex characters becomes one byte, so the 32-character string yields the 16
        // bytes the layout expects.
        val aagudiBytes: ByteArray = hexAguid.chunked(2).map { it.toInt(16).toByte() }.toByteArray() // 16 bytes
        // A two-byte big-endian length whose high byte is fixed at zero, so it only holds lengths
        // up to 255. The 32-byte IDs used here give 0x00 0x20.
        val lengthOfCredidBytes = byteArrayOf(0x00, credentialRawId.size.toByte()) // 2 bytes
        // With a 32-byte credential ID and the 77-byte key, the total is 32 + 1 + 4 + 16 + 2 + 32
        // + 77 = 164 bytes before Base64.
        val authneticatorData = hashedRpId + flags + signatureCounter + aagudiBytes + lengthOfCredidBytes + credentialRawId + getPublicKeyFromKeyPair(keyPair)

        return b64Encode(authneticatorData)
    }

    /**
     * Builds the COSE_Key bytes for an EC public key by placing the fixed CBOR headers around the
     * 32-byte X and Y coordinates. A null key pair, a non-EC key or an oversized coordinate yields
     * an empty array.
     */
    private fun getPublicKeyFromKeyPair(keyPair: KeyPair?): ByteArray {
        if (keyPair == null) return byteArrayOf()
        if (keyPair.public !is ECPublicKey) return byteArrayOf()

        val ecPublicKey = keyPair.public as ECPublicKey
        val ecPoint = ecPublicKey.w

        // Ensure the BigIntegers fit within 32 bytes
        if (ecPoint.affineX.bitLength() > 256 || ecPoint.affineY.bitLength() > 256) {
            // The coordinates of the secp256r1 keys made in this activity fit in 256 bits, so only
            // keys on larger curves end up here.
            return byteArrayOf()
        }

        // Both coordinates are normalised to exactly 32 bytes, because the CBOR headers declare
        // 32-byte byte strings.
        val publicKeyX = bigIntToByteArray32(ecPoint.affineX)
        val publicKeyY = bigIntToByteArray32(ecPoint.affineY)

        // COSE EC2 key map (kty, alg, crv) up to the header of the x coordinate
        val startBa = "A5010203262001215820".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Header of the y coordinate
        val endBa = "225820".chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        // 10 header bytes + 32 + 3 header bytes + 32 = 77 bytes.
        return startBa + publicKeyX + endBa + publicKeyY
    }

    /**
     * BigInteger.toByteArray is signed and minimal. A coordinate with its top bit set gives 33
     * bytes led by 0x00, and taking the last 32 drops that byte. A 31-byte value is prefixed with
     * 32 zero bytes (63 in all), and its last 32 keep one leading zero.
     */
    private fun bigIntToByteArray32(bigInteger: BigInteger): ByteArray {
        var byteArray = bigInteger.toByteArray()
        if (byteArray.size < 32) {
            byteArray = ByteArray(32) + byteArray
        }
        return byteArray.copyOfRange(byteArray.size - 32, byteArray.size)
    }




    /**
     * Translates the androidx creation options into the hardware library's options and shows
     * WebauthnDialogFragment for an external security key. The fragment's callback returns the
     * key's attestation as the create response.
     */
    private  fun createHardwareKeyPasskey(
        requestJson: String, callingAppInfo: CallingAppInfo, clientDataHash: ByteArray?
    ) {
        val options = PublicKeyCredentialCreationOptions(requestJson)

        val credentialId = ByteArray(32)
        SecureRandom().nextBytes(credentialId)
        Log.d("OPA", "Creating request")

        // Only algorithms that CoseIdentifiers recognises are kept; unknown identifiers are
        // skipped silently, so the list can end up smaller than the request's, or empty.
        val keyParams = mutableListOf<de.dranonor.hw.fido2.domain.PublicKeyCredentialParameters>()
        options.pubKeyCredParams.forEach {
            // The request's algorithm number is converted to Int before lookup; a null result
            // means the library has no matching algorithm.
            val unparsedCoseAlg = CoseIdentifiers.CoseAlg.fromIdentifier(it.alg.toInt())
            val parsedCoseAlg = if (unparsedCoseAlg == null) {
                null
            } else {
                de.dranonor.hw.fido2.domain.PublicKeyCredentialParameters.createSingle(PublicKeyCredentialType.fromString(
                    it.type
                ), unparsedCoseAlg)
            }
            parsedCoseAlg?.let { param -> keyParams.add(param) }
        }

        // Copies rp, user, challenge, timeout, selection criteria, excluded credentials and the
        // attestation preference field by field, and passes the caller's clientDataHash along.
        val createOptions: de.dranonor.hw.fido2.domain.create.PublicKeyCredentialCreationOptions =
            de.dranonor.hw.fido2.domain.create.PublicKeyCredentialCreationOptions.create(
                PublicKeyCredentialRpEntity.create(options.rp.id, options.rp.name, null),
                PublicKeyCredentialUserEntity.create(options.user.id, options.user.name, options.user.displayName, null),
                options.challenge, keyParams, options.timeout,
                AuthenticatorSelectionCriteria.create(AuthenticatorAttachment.fromString(options.authenticatorSelection.authenticatorAttachment),
                    options.authenticatorSelection.requireResidentKey,
                    UserVerificationRequirement.fromString(options.authenticatorSelection.userVerification)
                ), options.excludeCredentials.map {
                    option -> de.dranonor.hw.fido2.domain.PublicKeyCredentialDescriptor.create(
                        PublicKeyCredentialType.fromString(option.type), option.id,
                        option.transports.map { transport -> AuthenticatorTransport.fromString(transport)}
                    )
                }, AttestationConveyancePreference.fromString(options.attestation), clientDataHash
            )
        val packageName = callingAppInfo.packageName
        val origin = OpenPasskeyAuthUtils.appInfoToOrigin(callingAppInfo)
        // The create command carries the calling app's origin and package name alongside the
        // options, and the dialog options come from the user preferences.
        val webauthnDialogFragment = WebauthnDialogFragment.newInstance(PublicKeyCredentialCreate.create(origin, packageName, createOptions) as WebauthnCommand, webauthnDialogOption())

        // Only an attestation response produces a RESULT_OK response; the callback then goes on to
        // the RESULT_CANCELED and finish() calls below.
        webauthnDialogFragment.setOnMakeCredentialCallback { response ->
            when(val webauthResponse = response.response()) {
                is de.dranonor.hw.fido2.domain.create.AuthenticatorAttestationResponse -> {
                    Log.d("OPA", "Got create credential response: ${b64Encode(webauthResponse.clientDataJson())}")
                    Log.d("OPA", "Attestation: ${b64Encode(webauthResponse.attestationObject())}")

                    // The rawId is Base64-encoded here, while the other fields are passed to
                    // HardwareKeyCreationResponse as the library returns them.
                    val rawResponse = HardwareKeyCreationResponse(
                        webauthResponse.clientDataJson(),
                        webauthResponse.attestationObject(),
                        webauthResponse.authenticatorData(),
                        b64Encode(response.rawId()),
                        "platform",
                        "public-key"
                    ).json()

                    val result = Intent()
                    // The JSON string is wrapped as the create response and attached to the result
                    // Intent.
                    val createPublicKeyCredentialResponse = CreatePublicKeyCredentialResponse(rawResponse)
                    PendingIntentHandler.setCreateCredentialResponse(result, createPublicKeyCredentialResponse)

                    setResult(Activity.RESULT_OK, result)
                    finish()
                }
            }
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        // Shows the dialog with this activity's fragment manager; everything after happens in the
        // callback.
        webauthnDialogFragment.show(supportFragmentManager)
    }

    /**
     * Resolves the stored credential named by the bundle's "credentialId" and starts the biometric
     * assertion for it. Only the first credential option is used, and it must be a
     * GetPublicKeyCredentialOption or the cast throws.
     */
    private fun handleKeyGetRequest(getRequest: ProviderGetCredentialRequest, deviceKeyData: Bundle) {
        val options = getRequest.credentialOptions
        val credentialId = deviceKeyData.getString("credentialId")
        //Assume the first request is the relevant one
        val virtualKeyRequest = options[0] as GetPublicKeyCredentialOption
        // Parses the caller's request JSON only to obtain the rpId that is validated against the
        // calling app.
        val requestOptions =
            PublicKeyCredentialRequestOptions(virtualKeyRequest.requestJson)
        // The bundle holds the credential ID as Base64, the same form used in the keystore alias.
        val credentialIdBytes = OpenPasskeyAuthUtils.b64Decode(credentialId)
        val rpId =
            OpenPasskeyAuthUtils.validateRpId(getRequest.callingAppInfo, requestOptions.rpId)
        // Both !! operators throw when the ID could not be decoded or no record exists for this
        // rpId and credential ID. The record supplies the user handle for the assertion.
        val userHandle = CredentialDataManager.load(this, rpId, credentialIdBytes!!)!!.userHandle
        val origin = OpenPasskeyAuthUtils.appInfoToOrigin(getRequest.callingAppInfo)
        val packageName = getRequest.callingAppInfo.packageName
        // Hands off to the prompt, which signs with the key under the alias derived from
        // credentialIdBytes.
        validatePasskey(virtualKeyRequest.requestJson, origin, packageName, userHandle, credentialIdBytes, virtualKeyRequest.clientDataHash)
    }
    
    /**
     * Shows a BiometricPrompt, and on success signs the assertion data with the keystore key for
     * credId. The signed assertion is returned as a GetCredentialResponse, while errors and a
     * missing key return RESULT_CANCELED.
     */
    fun validatePasskey(
        requestJson: String,
        origin: String,
        packageName: String,
        uid: ByteArray,
        credId: ByteArray,
        clientDataHash: ByteArray?
    ) {
        val request = PublicKeyCredentialRequestOptions(requestJson)
        val executor: Executor = mainExecutor
        // Callbacks run on the main executor, as in createDevicePasskey.
        val biometricPrompt: BiometricPrompt = BiometricPrompt(
            this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence
                ) {
                    super.onAuthenticationError(errorCode, errString)
                    Log.e("OPA", "onAuthenticationError $errorCode $errString")
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }

                // Only logs; the prompt stays open for another attempt.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Log.e("OPA", "onAuthenticationFailed")
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // Builds the assertion from the parsed request, the credential ID, the origin,
                    // the user handle and the caller's clientDataHash; the signature is added
                    // below.
                    val gson = AuthenticatorAssertionResponse(request, credId, origin, true, true, true, true, uid, packageName, clientDataHash)

                    val keyStore = KeyStore.getInstance("AndroidKeyStore")
                    keyStore.load(null)
                    // Looks the key up by the same "opa-" + Base64 alias that createDevicePasskey
                    // generated.
                    val entry: KeyStore.Entry? = keyStore.getEntry("opa-" + OpenPasskeyAuthUtils.b64Encode(credId), null)
                    if (entry is KeyStore.PrivateKeyEntry) {
                        val privateKey = entry.privateKey
                        val s = Signature.getInstance("SHA256withECDSA")
                        s.initSign(privateKey)
                        // The signature must be set before the response is serialised. It covers
                        // the hash of gson's client data, which the response returns.
                        s.update(gson.dataToSign())
                        // SHA256withECDSA matches the SHA-256 digest and P-256 key set in the
                        // key's generation spec; any other digest would be refused by the keystore
                        // key.
                        val sig = s.sign()
                        gson.signature = sig
                    } else {
                        // Without a private key under that alias, no assertion can be signed, so
                        // the request is cancelled.
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                        return
                    }

                    // The client data JSON is passed as Base64 of its string form together with
                    // the signed response.
                    val resp = DeviceKeyAuthenticationResponse(gson, b64Encode(gson.clientJson.toString().toByteArray()))
                    val cred = FidoPublicKeyCredential(credId, resp, "platform")
                    val result = Intent()
                    // The credential JSON is wrapped as a PublicKeyCredential inside a
                    // GetCredentialResponse.
                    val createPasswordResponse = GetCredentialResponse(PublicKeyCredential(cred.json()))
                    PendingIntentHandler.setGetCredentialResponse(result, createPasswordResponse)
                    setResult(Activity.RESULT_OK, result)
                    finish()
                }
            })

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Use your screen lock")
            .setSubtitle("Use passkey for " + request.rpId)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText("Cancel")
            .build()

        biometricPrompt.authenticate(promptInfo)
    }



    /**
     * Builds hardware-library request options from the first credential option and shows
     * WebauthnDialogFragment. The security key's assertion is returned as the get response.
     */
    private fun handleHardwareKeyGetRequest(getRequest: ProviderGetCredentialRequest) {
        val options = getRequest.credentialOptions
        //Assume the first request is the relevant one
        val virtualKeyRequest = options[0] as GetPublicKeyCredentialOption
        val requestOptions = PublicKeyCredentialRequestOptions(virtualKeyRequest.requestJson)

        val callingAppInfo = getRequest.callingAppInfo
        val origin = OpenPasskeyAuthUtils.appInfoToOrigin(callingAppInfo)
        val rpId = OpenPasskeyAuthUtils.validateRpId(callingAppInfo, requestOptions.rpId)
        val packageName = callingAppInfo.packageName
        val clientDataHash = virtualKeyRequest.clientDataHash

        val challenge = requestOptions.challenge
        val timeout = requestOptions.timeout
        val userVerification = requestOptions.userVerification

        // Maps the WebAuthn userVerification string. "required" and "discouraged" map directly,
        // and any other value, including null or "preferred", becomes PREFERRED.
        val userVerificationRequirement = when (userVerification) {
            "required" -> UserVerificationRequirement.REQUIRED
            "discouraged" -> UserVerificationRequirement.DISCOURAGED
            else -> UserVerificationRequirement.PREFERRED // "preferred"
        }

        // The rpId passed here is the one validated against the calling app, and the fourth
        // argument is left null.
        val credentialRequestOptions = de.dranonor.hw.fido2.domain.get.PublicKeyCredentialRequestOptions.create(
            challenge, timeout, rpId, null, userVerificationRequirement, clientDataHash
        )

        // Built like the create path: origin, package name and options form a get command, shown
        // with the preference-based dialog options.
        val webauthnDialogFragment = WebauthnDialogFragment.newInstance(PublicKeyCredentialGet.create(origin, packageName, credentialRequestOptions) as WebauthnCommand, webauthnDialogOption())
        // Only an assertion response produces RESULT_OK; the callback then goes on to the
        // RESULT_CANCELED and finish() calls below.
        webauthnDialogFragment.setOnGetAssertionCallback { response ->
            when(val resp = response.response()) {
                is de.dranonor.hw.fido2.domain.get.AuthenticatorAssertionResponse -> {
                    val rawResponse = HardwareKeyAuthenticationResponse(
                        resp.clientDataJson(),
                        resp.userHandle(),
                        resp.authenticatorData(),
                        resp.signature(),
                    )

                    // The library's rawId becomes the credential id, with the attachment reported
                    // as "platform".
                    val credential = FidoPublicKeyCredential(response.rawId(), rawResponse, "platform")
                    val result = Intent()
                    val createPasswordResponse = GetCredentialResponse(PublicKeyCredential(credential.json()))
                    PendingIntentHandler.setGetCredentialResponse(result, createPasswordResponse)

                    setResult(Activity.RESULT_OK, result)
                    finish()
                }
            }
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        // Shows the dialog; the result is set only inside the callback.
        webauthnDialogFragment.show(supportFragmentManager)
    }

    /**
     * Reads the current preferences, blocking the thread until the first value arrives.
     * Screenshots are blocked unless allowScreenshots is set, and the PIN layout and keyboard
     * follow scramblePin and allowKeyboard.
     */
    private fun webauthnDialogOption(): WebauthnDialogOptions {
        var preferences = UserPreferences(true, false, false, false, false)
        runBlocking {
            preferences = Locator.userPreferencesRepository.userPreferences.first()
        }

        // Sets the dialog title, hides the SDK logo, applies the three preference flags and uses
        // the app's HwSecurity_Dialog theme.
        return WebauthnDialogOptions.builder()
            .setTitle("OPA: Hardware Passkey Communication")
            .setShowSdkLogo(false)
            .setPreventScreenshots(!preferences.allowScreenshots)
            .setScramblePinLayout(preferences.scramblePin)
            .setAllowKeyboard(preferences.allowKeyboard)
            .setTheme(R.style.HwSecurity_Dialog)
            .build()
    }
}
