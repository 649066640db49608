/*
 * Runs the passkey provider activity end to end against a software security key connected to
 * SecurityKeyManager, launched as the credential service's pending intents would launch it.
 * createIntent and getIntent build the request the system would fill in, and enterPin and the view
 * helpers act as the user on the SDK's WebauthnDialogFragment. The checks parse the returned JSON
 * and verify the key's signatures with the platform's EC classes. The dialog talks to the key on
 * another thread, so every step polls through waitFor, which idles the main looper until the
 * expected state appears. SystemTakesFirstResult records the result of the first finish() so that
 * tests can tell whether, and how, the activity answered.
 */
package de.quaravik.openPasskeyAuth

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature as PmSignature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.Credential
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import de.dranonor.hw.R
import de.dranonor.hw.SecurityKeyManager
import de.dranonor.hw.fido2.internal.ctap2.Cbor
import de.dranonor.hw.fido2.ui.WebauthnDialogFragment
import de.dranonor.hw.internal.transport.SecurityKeyInfo
import de.dranonor.hw.stub.SoftwareSecurityKey
import de.quaravik.openPasskeyAuth.ui.OpenPasskeyAuthActivity
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils.b64Decode
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils.b64Encode
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSigningInfo
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import android.credentials.CredentialOption as FwCredentialOption
import android.service.credentials.CallingAppInfo as FwCallingAppInfo
import android.service.credentials.CreateCredentialRequest as FwCreateCredentialRequest
import android.service.credentials.GetCredentialRequest as FwGetCredentialRequest

/**
 * The system's part of finishing: it takes the result handed over with the first finish() (a second
 * finish() of the same activity is a duplicate request it ignores).
 */
@Implements(Activity::class)
class SystemTakesFirstResult : ShadowActivity() {
    /**
     * Stays null until finish() is called; from then on it holds the result code and intent set at
     * that first call.
     */
    var result: Pair<Int, Intent?>? = null

    @Implementation
    override fun finish() {
        // Only the first call is recorded, so a later setResult and finish cannot overwrite the
        // answer the test inspects.
        if (result == null) result = resultCode to resultIntent
        super.finish()
    }
}

/** Passkeys on a security key, through the provider activity and the SDK's dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemTakesFirstResult::class])
class HardwareKeyTest {
    private val pin = "4711"
    private val rpId = "example.com"
    private val userId = byteArrayOf(7, 7, 7, 1)
    /**
     * Reassigned when a test swaps keys, so tearDown disconnects whichever key is current.
     */
    private lateinit var key: SoftwareSecurityKey
    private val started = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        TestHost.setUp()
        // A USB key protected by pin; connecting it to the manager's singleton makes it the key
        // the dialog finds.
        key = SoftwareSecurityKey(SecurityKeyInfo.TransportType.USB, pin)
        SecurityKeyManager.getInstance().connect(key)
    }

    @After
    fun tearDown() {
        // Activities close first, while the key is still connected; then the key is disconnected
        // and TestHost resets.
        started.forEach { it.close() }
        SecurityKeyManager.getInstance().disconnect(key)
        TestHost.tearDown()
    }

    @Test
    fun createsPasskeyOnTheKey() {
        val challenge = byteArrayOf(1, 2, 3, 4, 5)
        val registration = JSONObject(register(challenge))
        val response = registration.getJSONObject("response")

        // clientDataJSON arrives Base64-encoded, and its challenge field holds the Base64 form of
        // the raw challenge bytes, so it compares with b64Encode of the same five bytes.
        val clientData = JSONObject(String(b64Decode(response.getString("clientDataJSON"))!!))
        assertEquals("webauthn.create", clientData.getString("type"))
        assertEquals(b64Encode(challenge), clientData.getString("challenge"))
        assertEquals(false, clientData.get("crossOrigin"))
        // -7 is the COSE identifier of ES256, the only algorithm the request offers in
        // pubKeyCredParams.
        assertEquals(-7, response.getInt("publicKeyAlgorithm"))

        // The attestation object is CBOR {fmt, attStmt, authData}; the packed self attestation is
        // signed by the new credential's key, the one the JSON gives as publicKey.
        val attestation = Cbor.decode(b64Decode(response.getString("attestationObject"))) as Map<*, *>
        assertEquals("packed", attestation["fmt"])
        val authData = attestation["authData"] as ByteArray
        // The authData inside the attestation object must equal the separate authenticatorData
        // field of the JSON.
        assertArrayEquals(b64Decode(response.getString("authenticatorData")), authData)
        // Authenticator data starts with the 32-byte SHA-256 of the relying party ID.
        assertArrayEquals(sha256(rpId.toByteArray()), authData.copyOfRange(0, 32))
        // After the hash come a flags byte, a 4-byte counter, a 16-byte AAGUID and a 2-byte
        // length: 32+1+4+16+2 = 55, so the credential ID starts at byte 55. The test expects it to
        // be 32 bytes long.
        assertArrayEquals(b64Decode(registration.getString("rawId")), authData.copyOfRange(55, 55 + 32))
        val sig = (attestation["attStmt"] as Map<*, *>)["sig"] as ByteArray
        // Packed attestation signs authData followed by the SHA-256 of clientDataJSON.
        assertTrue(verify(publicKey(registration), authData + sha256(b64Decode(response.getString("clientDataJSON"))!!), sig))
    }

    @Test
    fun signsInWithThePasskeyOnTheKey() {
        // Registering first puts a discoverable credential on the key; the sign-in must then use
        // that credential.
        val registration = JSONObject(register(byteArrayOf(9)))
        val challenge = byteArrayOf(4, 3, 2, 1)

        // The get request carries an empty allowCredentials list, so the key has to pick the
        // credential itself.
        val activity = start(getIntent(challenge))
        enterPin(dialog(activity), pin)
        val assertion = JSONObject(assertionJson(activity))

        val response = assertion.getJSONObject("response")
        assertEquals(registration.getString("rawId"), assertion.getString("rawId"))
        // userHandle must give back the user ID sent at registration, which the key can only
        // supply from the stored credential.
        assertArrayEquals(userId, b64Decode(response.getString("userHandle")))
        val clientDataJson = b64Decode(response.getString("clientDataJSON"))!!
        assertEquals(b64Encode(challenge), JSONObject(String(clientDataJson)).getString("challenge"))
        val authData = b64Decode(response.getString("authenticatorData"))!!
        // An assertion signature covers the same authData-plus-clientData-hash, checked with the
        // public key from registration.
        assertTrue(verify(publicKey(registration), authData + sha256(clientDataJson), b64Decode(response.getString("signature"))!!))
    }

    @Test
    fun wrongPinIsRefusedAndCountedThenTheRightOnePasses() {
        val activity = start(createIntent(byteArrayOf(1)))
        val dialog = dialog(activity)
        enterPin(dialog, "0000")
        // A wrong PIN keeps the dialog open: the status shows the attempts left, the PIN field is
        // shown again, and no result exists yet.
        waitUntil("the PIN asked again") { status(dialog).contains("Wrong PIN. 7 attempts left") && pinEntry(dialog).isShown }
        assertNull(result(activity))

        enterPin(dialog, "1111")
        // Each refusal lowers the count by one, here from 7 to 6.
        waitUntil("the second refusal") { status(dialog).contains("6 attempts left") }

        enterPin(dialog, pin)
        waitUntil("the passkey") { result(activity) != null }
        // The right PIN after two failures still yields RESULT_OK.
        assertEquals(Activity.RESULT_OK, result(activity)!!.first)
    }

    @Test
    fun dialogHonoursScrambleKeyboardAndScreenshotSettings() {
        // The stored defaults: scrambled pad, no keyboard, screenshots not allowed.
        var dialog = dialog(start(createIntent(byteArrayOf(1))))
        waitUntil("the PIN entry") { pinEntry(dialog).isShown }
        // FLAG_SECURE on the dialog window blocks screenshots.
        assertTrue(secure(dialog))
        // No key listener means the field takes no typing, so digits come only from the pad.
        assertNull(pinEntry(dialog).keyListener)
        val scrambled = padDigits(dialog)
        // The pad's tags differ from the natural order yet sort to 0 through 9, so each digit
        // appears exactly once.
        assertNotEquals(listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"), scrambled)
        assertEquals((0..9).map { it.toString() }, scrambled.sorted())

        // The preferences are written before the second dialog opens, so that dialog is built with
        // the new settings.
        runBlocking {
            Locator.userPreferencesRepository.run { enableScramblePinLayout(false); allowKeyboard(true); enableScreenshots(true) }
        }
        dialog = dialog(start(createIntent(byteArrayOf(1))))
        waitUntil("the PIN entry") { pinEntry(dialog).isShown }
        assertFalse(secure(dialog))
        assertTrue(pinEntry(dialog).keyListener != null)
        // With scrambling off, the pad keeps the order 1 to 9 followed by 0.
        assertEquals(listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"), padDigits(dialog))
    }

    @Test
    fun aKeyPulledOutIsReportedAndTheNextKeyFinishesTheJob() {
        val activity = start(createIntent(byteArrayOf(1)))
        val dialog = dialog(activity)
        waitUntil("the PIN entry") { pinEntry(dialog).isShown }
        // The key is unplugged while the dialog waits, so the PIN entered next cannot reach it.
        key.unplug()
        enterPin(dialog, pin)
        waitUntil("the lost link reported") { status(dialog).contains("Connection to the security key lost") }
        // The manager has dropped the lost key, and the activity has not finished.
        assertNull(SecurityKeyManager.getInstance().connectedKey)
        assertNull(result(activity))

        // The next key has no PIN, so none is asked for.
        key = SoftwareSecurityKey(SecurityKeyInfo.TransportType.NFC, null)
        SecurityKeyManager.getInstance().connect(key)
        // The dialog keeps waiting after the loss and completes the create request with the next
        // key that connects.
        assertEquals(Activity.RESULT_OK, waitFor("the passkey") { result(activity) }.first)
    }

    @Test
    fun cancellingTheDialogReturnsNoCredential() {
        val activity = start(getIntent(byteArrayOf(1)))
        val dialog = dialog(activity)
        waitUntil("the PIN entry") { pinEntry(dialog).isShown }
        // Cancel removes the dialog without the activity calling finish(), so no result is
        // recorded and the shadow's result code is not RESULT_OK.
        dialog.view<Button>(R.id.hw_webauthn_cancel).performClick()
        TestHost.idle()

        assertFalse(dialog.isAdded)
        assertNull(result(activity))
        assertNotEquals(Activity.RESULT_OK, Shadow.extract<ShadowActivity>(activity).resultCode)
    }

    // --- the system's part: the service's PendingIntents, filled with the caller's request ---

    private val callingApp get() = FwCallingAppInfo("com.example.rpapp",
        SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(PmSignature(TestHost.callerCert))) })

    /**
     * Creation options with a required resident key and required user verification, so the key
     * asks for its PIN and stores a discoverable credential.
     */
    private fun createIntent(challenge: ByteArray): Intent {
        val json = JSONObject()
            .put("rp", JSONObject().put("id", rpId).put("name", "Example"))
            .put("user", JSONObject().put("id", b64Encode(userId)).put("name", "alice").put("displayName", "Alice"))
            .put("challenge", b64Encode(challenge))
            .put("pubKeyCredParams", org.json.JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7)))
            .put("timeout", 60000)
            .put("excludeCredentials", org.json.JSONArray())
            .put("authenticatorSelection", JSONObject().put("authenticatorAttachment", "cross-platform")
                .put("requireResidentKey", true).put("userVerification", "required"))
            .put("attestation", "none")
        val request = CreatePublicKeyCredentialRequest(json.toString())
        // The account extra selects the service's hardware key path; the activity reads the
        // framework request under the system's extra key as the caller's request.
        return Intent(OpenPasskeyAuthService.CREATE_PASSKEY_INTENT_ACTION).setPackage(TestHost.app.packageName)
            .putExtra(OpenPasskeyAuthService.CREDENTIAL_DATA_EXTRA, Bundle().apply { putString(OpenPasskeyAuthService.ACCOUNT_ID, OpenPasskeyAuthService.HARDWARE_KEY_ACCOUNT) })
            .putExtra("android.service.credentials.extra.CREATE_CREDENTIAL_REQUEST",
                FwCreateCredentialRequest(callingApp, request.type, request.credentialData))
    }

    private fun getIntent(challenge: ByteArray): Intent {
        val json = JSONObject().put("challenge", b64Encode(challenge)).put("rpId", rpId)
            .put("allowCredentials", org.json.JSONArray()).put("userVerification", "required").put("timeout", 60000)
        val option = GetPublicKeyCredentialOption(json.toString())
        // The Jetpack option is turned into the framework's CredentialOption, which the framework
        // GetCredentialRequest takes.
        val fwOption = FwCredentialOption.Builder(option.type, option.requestData, option.candidateQueryData).build()
        return Intent(OpenPasskeyAuthService.GET_PASSKEY_INTENT_ACTION).setPackage(TestHost.app.packageName)
            .putExtra("android.service.credentials.extra.GET_CREDENTIAL_REQUEST", FwGetCredentialRequest(callingApp, listOf(fwOption)))
    }

    private fun start(intent: Intent): Activity {
        // setup() runs the activity through create, start and resume; the idle lets posted work
        // run, such as adding the dialog.
        val controller = Robolectric.buildActivity(OpenPasskeyAuthActivity::class.java, intent).setup()
        started.add(controller)
        TestHost.idle()
        return controller.get()
    }

    private fun register(challenge: ByteArray): String {
        val activity = start(createIntent(challenge))
        enterPin(dialog(activity), pin)
        // waitFor returns the recorded pair once finish() has been called.
        val (code, data) = waitFor("the registration") { result(activity) }
        assertEquals(Activity.RESULT_OK, code)
        val fw = data!!.getParcelableExtra("android.service.credentials.extra.CREATE_CREDENTIAL_RESPONSE", android.credentials.CreateCredentialResponse::class.java)!!
        // The framework response's data bundle is turned back into the Jetpack type to read the
        // registration JSON.
        return (CreateCredentialResponse.createFrom("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", fw.data) as CreatePublicKeyCredentialResponse).registrationResponseJson
    }

    private fun assertionJson(activity: Activity): String {
        val (code, data) = waitFor("the assertion") { result(activity) }
        assertEquals(Activity.RESULT_OK, code)
        val fw = data!!.getParcelableExtra("android.service.credentials.extra.GET_CREDENTIAL_RESPONSE", android.credentials.GetCredentialResponse::class.java)!!
        // The credential's type and data rebuild a PublicKeyCredential, whose JSON holds the
        // assertion.
        return (Credential.createFrom(fw.credential.type, fw.credential.data) as PublicKeyCredential).authenticationResponseJson
    }

    // --- the user's part: the dialog ---

    private fun result(activity: Activity) = Shadow.extract<SystemTakesFirstResult>(activity).result

    /**
     * Polls until the activity's fragment manager holds a WebauthnDialogFragment.
     */
    private fun dialog(activity: Activity): WebauthnDialogFragment = waitFor("the security key dialog") {
        (activity as OpenPasskeyAuthActivity).supportFragmentManager.fragments.filterIsInstance<WebauthnDialogFragment>().firstOrNull()
    }

    private fun pinEntry(dialog: WebauthnDialogFragment) = dialog.view<EditText>(R.id.hw_webauthn_pin)

    private fun status(dialog: WebauthnDialogFragment) = dialog.view<TextView>(R.id.hw_webauthn_status).text.toString()

    private fun secure(dialog: WebauthnDialogFragment) =
        dialog.requireDialog().window!!.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    private fun padDigits(dialog: WebauthnDialogFragment): List<String> {
        val pad = dialog.view<GridLayout>(R.id.hw_webauthn_pin_pad)
        // Children without a tag are skipped; the rest give the digits in the order they are laid
        // out.
        return (0 until pad.childCount).mapNotNull { pad.getChildAt(it).tag as String? }
    }

    /** Types the PIN on the digit pad and confirms it. */
    private fun enterPin(dialog: WebauthnDialogFragment, pin: String) {
        waitUntil("the PIN entry") { pinEntry(dialog).isShown }
        val pad = dialog.view<GridLayout>(R.id.hw_webauthn_pin_pad)
        // Each digit button is found by its tag, which holds the digit as text.
        for (digit in pin) pad.findViewWithTag<View>(digit.toString()).performClick()
        dialog.view<Button>(R.id.hw_webauthn_ok).performClick()
        TestHost.idle()
    }

    /** The dialog talks to the key off the main thread: idle the main looper until [get] has a value. */
    private fun <T> waitFor(what: String, get: () -> T?): T {
        // The deadline is 20 seconds; get() is tried at least once before the deadline is checked.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            TestHost.idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    /**
     * Maps false to null so that waitFor keeps polling until the condition holds.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) = waitFor(what) { if (condition()) true else null }

    /**
     * Throws if the dialog has no view yet or the ID is not found in it.
     */
    private fun <T : View> WebauthnDialogFragment.view(id: Int): T = requireView().findViewById<T>(id)!!

    // --- checking the key's output ---

    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data)

    /** The registration JSON's publicKey: the uncompressed P-256 point 0x04 || x || y. */
    private fun publicKey(registration: JSONObject): PublicKey {
        val point = b64Decode(registration.getJSONObject("response").getString("publicKey"))!!
        // An uncompressed P-256 point is 1 + 32 + 32 = 65 bytes.
        assertEquals(65, point.size)
        // The secp256r1 curve parameters come from the provider instead of being written out.
        val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        // BigInteger(1, ...) reads x and y as unsigned, so a leading byte above 0x7F is not taken
        // as a sign.
        val w = ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, params))
    }

    /**
     * SHA256withECDSA hashes the data itself and expects the signature in DER form, the form
     * WebAuthn uses for ES256.
     */
    private fun verify(key: PublicKey, data: ByteArray, signature: ByteArray) =
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(data); verify(signature) }
}
