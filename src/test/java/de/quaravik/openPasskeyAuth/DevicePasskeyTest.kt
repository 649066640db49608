/*
 * Drives OpenPasskeyAuthActivity with the intents the system hands a credential provider, and
 * checks what it returns and stores. createIntent and getIntent build framework create and get
 * requests from one fixed caller. The activity runs until the biometric prompt,
 * UserAtBiometricPrompt answers it, and the result intent is read through Robolectric's activity
 * shadow. Registrations are compared with the Android Keystore key whose alias is "opa-" plus the
 * encoded credential id, and assertions are verified with that key's certificate. The StrongBox
 * tests set the declared system feature and the settings before each start.
 */
package de.quaravik.openPasskeyAuth

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.service.credentials.CredentialProviderService
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.Credential
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import de.quaravik.openPasskeyAuth.stub.SoftwareAndroidKeyStore
import de.quaravik.openPasskeyAuth.ui.OpenPasskeyAuthActivity
import de.quaravik.openPasskeyAuth.utils.CredentialDataManager
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import android.service.credentials.CallingAppInfo as FwCallingAppInfo
import android.service.credentials.CreateCredentialRequest as FwCreateCredentialRequest
import android.service.credentials.GetCredentialRequest as FwGetCredentialRequest

/** Creating a device passkey and signing in with it, as the system starts the activity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UserAtBiometricPrompt::class])
class DevicePasskeyTest {
    /**
     * An empty rule launches nothing itself. It finds the Compose content of whatever activity
     * TestHost starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    // the system starts the activity in the app's process, which may be fresh: no secret in memory
    @Before fun setUp() { TestHost.setUp(); TestHost.startApp(); TestHost.closeAll(); Locator.appSecret = null }
    @After fun tearDown() = TestHost.tearDown()

    /**
     * A registration for the RP example.com that asks for a resident key with user verification
     * and offers only alg -7, COSE's ECDSA with SHA-256. The test expects publicKeyAlgorithm -7
     * back.
     */
    private val createJson = """{"rp":{"id":"example.com","name":"Example"},"user":{"id":"dXNlcg","name":"alice","displayName":"Alice"},"challenge":"Y2hhbGxlbmdl","pubKeyCredParams":[{"type":"public-key","alg":-7}],"authenticatorSelection":{"residentKey":"required","userVerification":"required"}}"""
    /**
     * A sign-in for the same RP. Its challenge string must come back unchanged in clientData.
     */
    private val getJson = """{"rpId":"example.com","challenge":"c2lnbi1pbg","userVerification":"required"}"""
    /**
     * The calling app's signing info comes from TestHost, and callerOrigin is derived from its
     * certificate.
     */
    private val caller get() = FwCallingAppInfo("com.example.rpapp", TestHost.callingApp().signingInfo)
    /**
     * An Android app origin has the form android:apk-key-hash: followed by the encoded SHA-256
     * digest of the signing certificate. The activity must put this into clientDataJSON.
     */
    private val callerOrigin get() = "android:apk-key-hash:" + OpenPasskeyAuthUtils.b64Encode(MessageDigest.getInstance("SHA-256").digest(TestHost.callerCert))

    /** The intent the system hands to the create entry's PendingIntent. */
    private fun createIntent(): Intent {
        // The Jetpack request becomes the framework request through its type and its
        // credentialData bundle.
        val request = CreatePublicKeyCredentialRequest(createJson)
        return Intent(OpenPasskeyAuthService.CREATE_PASSKEY_INTENT_ACTION).setClass(TestHost.app, OpenPasskeyAuthActivity::class.java)
            .putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST, FwCreateCredentialRequest(caller, request.type, request.credentialData))
            .putExtra(OpenPasskeyAuthService.CREDENTIAL_DATA_EXTRA, Bundle().apply { putString(OpenPasskeyAuthService.ACCOUNT_ID, OpenPasskeyAuthService.DEVICE_ACCOUNT) })
    }

    private fun getIntent(credentialId: ByteArray): Intent {
        val option = GetPublicKeyCredentialOption(getJson)
        // The framework option is rebuilt from the Jetpack option's type, request data and
        // candidate query data.
        val fwOption = android.credentials.CredentialOption.Builder(option.type, option.requestData, option.candidateQueryData).build()
        return Intent(OpenPasskeyAuthService.GET_PASSKEY_INTENT_ACTION).setClass(TestHost.app, OpenPasskeyAuthActivity::class.java)
            .putExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST, FwGetCredentialRequest(caller, listOf(fwOption)))
            .putExtra(OpenPasskeyAuthService.CREDENTIAL_DATA_EXTRA, Bundle().apply {
                // The id is encoded with the same b64Encode that forms the keystore alias.
                putString(OpenPasskeyAuthService.CREDENTIAL_ID, OpenPasskeyAuthUtils.b64Encode(credentialId))
            })
    }

    /**
     * Undecodable input fails the test, because !! throws on a null decode result.
     */
    private fun b64(s: String) = OpenPasskeyAuthUtils.b64Decode(s)!!

    private fun registrationJson(activity: Activity): JSONObject {
        // The result code is checked before the extras are read, so a cancelled request fails here
        // and not on a missing extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val fw = shadowOf(activity).resultIntent.getParcelableExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE,
            android.credentials.CreateCredentialResponse::class.java)!!
        // Rebuilds the Jetpack response from the framework data bundle to reach
        // registrationResponseJson.
        val response = CreateCredentialResponse.createFrom(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL, fw.data) as CreatePublicKeyCredentialResponse
        return JSONObject(response.registrationResponseJson)
    }

    @Test
    fun createsAKeystoreKeyStoresThePasskeyAndReturnsTheRegistration() {
        // With StrongBox turned off, creation shows no StrongBox dialog, so the prompt comes right
        // away.
        runBlocking { Locator.userPreferencesRepository.enableStrongBoxKeys(false) }
        val activity = TestHost.start(OpenPasskeyAuthActivity::class.java, createIntent())
        TestHost.idle()
        UserAtBiometricPrompt.succeed()

        val json = registrationJson(activity)
        // The returned id names both the keystore alias and the stored record.
        val id = b64(json.getString("id"))
        val publicKey = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getCertificate("opa-" + OpenPasskeyAuthUtils.b64Encode(id)).publicKey
        val response = json.getJSONObject("response")
        // The returned publicKey must be exactly the X.509 encoding of the keystore key's public
        // key.
        assertArrayEquals(publicKey.encoded, b64(response.getString("publicKey")))
        assertEquals(-7, response.getInt("publicKeyAlgorithm"))
        val authData = b64(response.getString("authenticatorData"))
        // authenticatorData begins with the 32-byte SHA-256 of the RP id.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("example.com".toByteArray()), authData.copyOfRange(0, 32))
        // The credential id starts at byte 55, which is 32 bytes of RP id hash, 1 flags byte, a
        // 4-byte sign count, a 16-byte AAGUID and a 2-byte length. The test expects a 32-byte id.
        assertArrayEquals(id, authData.copyOfRange(55, 55 + 32))
        val clientData = JSONObject(String(b64(response.getString("clientDataJSON"))))
        // A registration's clientData has the type webauthn.create, and sign-in below expects
        // webauthn.get.
        assertEquals("webauthn.create", clientData.getString("type"))
        assertEquals(callerOrigin, clientData.getString("origin"))

        // The record is found by RP id and raw id. Its names come from rp.name and
        // user.displayName in createJson.
        val stored = CredentialDataManager.load(TestHost.app, "example.com", id)!!
        assertEquals(listOf("Example", "Alice"), listOf(stored.serviceName, stored.displayName))
        assertArrayEquals("user".toByteArray(), stored.userHandle)
        // Level 1 is the value strongBoxChoices gets for keys made without StrongBox.
        assertEquals(1, stored.securityLevel)
        // the encrypted store's content stays out of the system log
        assertTrue(ShadowLog.getLogs().none { "credentialId" in it.msg })
        // sign-in authorizes the key with a strong biometric prompt, so the key must accept one
        val privateKey = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey("opa-" + OpenPasskeyAuthUtils.b64Encode(id), null) as PrivateKey
        val info = KeyFactory.getInstance("EC", "AndroidKeyStore").getKeySpec(privateKey, KeyInfo::class.java)
        assertTrue(info.userAuthenticationType and KeyProperties.AUTH_BIOMETRIC_STRONG != 0)
    }

    @Test
    fun signsTheAssertionWithTheStoredKey() {
        // The secret is in memory only while TestHost adds the passkey. It is then removed so that
        // the activity starts without it, as setUp leaves it.
        Locator.appSecret = TestHost.prefs().appUnlockSecret
        val id = TestHost.addPasskey("example.com", "Example", "alice")
        Locator.appSecret = null
        val activity = TestHost.start(OpenPasskeyAuthActivity::class.java, getIntent(id))
        TestHost.idle()
        UserAtBiometricPrompt.succeed()

        assertSignedAssertion(activity, id)
    }

    /** The activity returned an assertion for [id] whose signature covers the client data it returns. */
    private fun assertSignedAssertion(activity: Activity, id: ByteArray) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val fw = shadowOf(activity).resultIntent.getParcelableExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE,
            android.credentials.GetCredentialResponse::class.java)!!
        // The framework credential converts back to a Jetpack PublicKeyCredential so that
        // authenticationResponseJson can be read.
        val credential = Credential.createFrom(fw.credential.type, fw.credential.data) as PublicKeyCredential
        val json = JSONObject(credential.authenticationResponseJson)
        // The assertion must name the credential that getIntent requested.
        assertArrayEquals(id, b64(json.getString("id")))
        val response = json.getJSONObject("response")
        val clientDataJson = b64(response.getString("clientDataJSON"))
        val clientData = JSONObject(String(clientDataJson))
        assertEquals("webauthn.get", clientData.getString("type"))
        assertEquals("c2lnbi1pbg", clientData.getString("challenge"))
        assertEquals(callerOrigin, clientData.getString("origin"))
        // This is the user handle the test expects from a passkey added through
        // TestHost.addPasskey.
        assertArrayEquals(byteArrayOf(7, 7), b64(response.getString("userHandle")))

        val authData = b64(response.getString("authenticatorData"))
        val publicKey = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getCertificate("opa-" + OpenPasskeyAuthUtils.b64Encode(id)).publicKey
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            // The public key is rebuilt from its X.509 encoding with the default EC provider, so
            // the check runs outside the Android Keystore.
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey.encoded)))
            // A WebAuthn assertion signs authenticatorData followed by the SHA-256 of the exact
            // clientDataJSON bytes returned, so a change to either makes verify fail.
            update(authData + MessageDigest.getInstance("SHA-256").digest(clientDataJson))
        }
        assertTrue(verifier.verify(b64(response.getString("signature"))))
    }

    /** The other version of the screen (root package), started by the same intents. */
    @Test
    fun otherVersionOfTheScreenReportsARefusedStrongBoxAndSignsTheClientDataItReturns() {
        // The activity class of the root package, started with the same intents as the ui one.
        val otherScreen = de.quaravik.openPasskeyAuth.OpenPasskeyAuthActivity::class.java
        // the device declares StrongBox, but its StrongBox refuses the key when it is generated
        shadowOf(TestHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)
        val create = TestHost.start(otherScreen, createIntent().setClass(TestHost.app, otherScreen))
        // This screen offers a choice first, and the click takes the button with this label.
        compose.onNodeWithText("Proceed with GoogleKeyAttestation").performClick()
        TestHost.idle()
        UserAtBiometricPrompt.succeed()
        // The refused StrongBox ends creation: the activity finishes with the creation error
        // toast, and the store stays empty.
        assertTrue(create.isFinishing)
        assertEquals(TestHost.app.getString(R.string.error_in_passkey_creation), ShadowToast.getTextOfLatestToast())
        assertTrue(CredentialDataManager.loadAll(TestHost.app).isEmpty())

        // Sign-in is then checked with a passkey that TestHost adds directly, not with the failed
        // one.
        Locator.appSecret = TestHost.prefs().appUnlockSecret
        val id = TestHost.addPasskey("example.com", "Example", "alice")
        val signIn = TestHost.start(otherScreen, getIntent(id).setClass(TestHost.app, otherScreen))
        TestHost.idle()
        UserAtBiometricPrompt.succeed()
        assertSignedAssertion(signIn, id)
    }

    /** The StrongBox choice at creation, as the settings and the device decide it. */
    private fun createWith(strongBoxSetting: Boolean, ask: Boolean, deviceHasStrongBox: Boolean, click: Int?): Int {
        runBlocking {
            Locator.userPreferencesRepository.enableStrongBoxKeys(strongBoxSetting)
            Locator.userPreferencesRepository.askForStrongBoxOnKeyCreation(ask)
        }
        // The declared feature and SoftwareAndroidKeyStore.strongBoxPresent are set to the same
        // value, so the device and the keystore agree on StrongBox.
        shadowOf(TestHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, deviceHasStrongBox)
        SoftwareAndroidKeyStore.strongBoxPresent = deviceHasStrongBox
        val activity = TestHost.start(OpenPasskeyAuthActivity::class.java, createIntent())
        // click is the string resource of the dialog button to press, and null means no dialog is
        // expected.
        if (click != null) compose.onNodeWithText(TestHost.app.getString(click)).performClick()
        TestHost.idle()
        UserAtBiometricPrompt.succeed()
        val id = b64(registrationJson(activity).getString("id"))
        // Closing the activities lets the next call in the same test start a fresh one.
        TestHost.closeAll()
        // The stored securityLevel is 2 when the key went into StrongBox and 1 otherwise, as the
        // cases below show.
        return CredentialDataManager.load(TestHost.app, "example.com", id)!!.securityLevel
    }

    @Test
    fun strongBoxChoices() {
        // no StrongBox on the device: the warning, then a key without it
        assertEquals(1, createWith(true, false, false, R.string.proceed_without_strongbox))
        // StrongBox present and no question asked: the key goes into it
        assertEquals(2, createWith(true, false, true, null))
        // asked: the user may take it or decline it
        assertEquals(2, createWith(true, true, true, R.string.create_passkey_in_secure_strongbox))
        assertEquals(1, createWith(true, true, true, R.string.proceed_without_strongbox))
        // StrongBox turned off in the settings
        assertEquals(1, createWith(false, true, true, null))
    }

    @Test
    fun strongBoxThatRefusesTheKeyEndsWithTheErrorAndNoPasskey() {
        // the device declares StrongBox, but its StrongBox refuses the key when it is generated
        shadowOf(TestHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)
        val activity = TestHost.start(OpenPasskeyAuthActivity::class.java, createIntent())
        TestHost.idle()
        UserAtBiometricPrompt.succeed()

        assertTrue(activity.isFinishing)
        // The failed creation cancels the request instead of leaving it without a result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(TestHost.app.getString(R.string.error_in_passkey_creation), ShadowToast.getTextOfLatestToast())
        assertTrue(CredentialDataManager.loadAll(TestHost.app).isEmpty())
    }

    @Test
    fun cancellingThePromptEndsTheRequest() {
        runBlocking { Locator.userPreferencesRepository.enableStrongBoxKeys(false) }
        val create = TestHost.start(OpenPasskeyAuthActivity::class.java, createIntent())
        TestHost.idle()
        // Cancelling the prompt ends the create request with RESULT_CANCELED. The sign-in below
        // must end the same way for an existing passkey.
        UserAtBiometricPrompt.cancel()
        assertTrue(create.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(create).resultCode)

        Locator.appSecret = TestHost.prefs().appUnlockSecret
        val id = TestHost.addPasskey("example.com", "Example", "alice")
        val signIn = TestHost.start(OpenPasskeyAuthActivity::class.java, getIntent(id))
        TestHost.idle()
        UserAtBiometricPrompt.cancel()
        assertTrue(signIn.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).resultCode)
    }

    @Test
    fun cancellingTheStrongBoxWarningEndsWithoutAPasskey() {
        runBlocking { Locator.userPreferencesRepository.enableStrongBoxKeys(true) }
        val activity = TestHost.start(OpenPasskeyAuthActivity::class.java, createIntent())
        // With StrongBox on in the settings and none declared in this test, the warning appears
        // before any prompt.
        compose.onNodeWithText(TestHost.app.getString(R.string.strongbox_not_available)).assertExists()
        // Restricting the match to a dialog's descendants keeps it to the warning's Cancel button.
        compose.onNode(hasText(TestHost.app.getString(R.string.cancel)) and hasAnyAncestor(isDialog())).performClick()
        assertTrue(activity.isFinishing)
        // Cancelling finishes the activity and writes no passkey.
        assertTrue(CredentialDataManager.loadAll(TestHost.app).isEmpty())
    }
}
