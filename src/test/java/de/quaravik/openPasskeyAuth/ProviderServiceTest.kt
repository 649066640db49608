/*
 * Calls the begin-create, begin-get and clear handlers of OpenPasskeyAuthService directly, on a
 * service that Robolectric builds, and inspects what they return. Receiver catches each reply.
 * shadowOf reads the Intent saved in each PendingIntent, so its action and its
 * CREDENTIAL_DATA_EXTRA bundle can be checked without firing it. createJson and getJson are
 * minimal WebAuthn request options for the rp example.com.
 */
package de.quaravik.openPasskeyAuth

import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPasswordOption
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import androidx.credentials.provider.PublicKeyCredentialEntry
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The credential provider service answers begin-create, begin-get and clear. */
@RunWith(RobolectricTestRunner::class)
class ProviderServiceTest {
    @Before fun setUp() = TestHost.setUp()
    @After fun tearDown() = TestHost.tearDown()

    private val createJson = """{"rp":{"id":"example.com","name":"Example"},"user":{"id":"dXNlcg","name":"alice","displayName":"Alice"},"challenge":"Y2hhbGxlbmdl","pubKeyCredParams":[{"type":"public-key","alg":-7}]}"""
    private val getJson = """{"rpId":"example.com","challenge":"Y2hhbGxlbmdl"}"""

    /**
     * Records one outcome. answered is set only by onResult, so it tells a reply of null, which a
     * Void? result gives, from no reply at all. onError leaves it false.
     */
    private class Receiver<R, E : Throwable> : OutcomeReceiver<R, E> {
        var result: R? = null
        var error: E? = null
        var answered = false
        override fun onResult(r: R) { result = r; answered = true }
        override fun onError(e: E) { error = e }
    }

    /**
     * A new service for every request; create() runs its onCreate first.
     */
    private fun service() = Robolectric.buildService(OpenPasskeyAuthService::class.java).create().get()

    private fun beginCreate(): BeginCreateCredentialResponse {
        val r = Receiver<BeginCreateCredentialResponse, CreateCredentialException>()
        service().onBeginCreateCredentialRequest(BeginCreatePublicKeyCredentialRequest(createJson, TestHost.callingApp(), Bundle()), CancellationSignal(), r)
        // The !! fails the test when the service answered with an error or not at all, because
        // result stays null in both cases.
        return r.result!!
    }

    private fun beginGet(vararg options: androidx.credentials.provider.BeginGetCredentialOption): Receiver<BeginGetCredentialResponse, GetCredentialException> {
        val r = Receiver<BeginGetCredentialResponse, GetCredentialException>()
        // The caller is TestHost.callingApp() without an origin, that is, an app signed with
        // callerCert.
        service().onBeginGetCredentialRequest(BeginGetCredentialRequest(options.toList(), TestHost.callingApp()), CancellationSignal(), r)
        return r
    }

    @Test
    fun beginCreateOffersTheDeviceAndOnRequestTheHardwareKey() {
        // With the default settings only the device account is offered; single() fails if there is
        // any other entry.
        val device = beginCreate().createEntries.single()
        assertEquals(OpenPasskeyAuthService.DEVICE_ACCOUNT, device.accountName)
        val intent = shadowOf(device.pendingIntent).savedIntent
        assertEquals(OpenPasskeyAuthService.CREATE_PASSKEY_INTENT_ACTION, intent.action)
        assertEquals(OpenPasskeyAuthService.DEVICE_ACCOUNT, intent.getBundleExtra(OpenPasskeyAuthService.CREDENTIAL_DATA_EXTRA)!!.getString("accountId"))

        // setUp reset this setting to off. Turning it on through the shared repository adds a
        // second entry after the device one, and its bundle names HARDWARE_KEY_ACCOUNT as
        // accountId.
        runBlocking { Locator.userPreferencesRepository.enableExperimentalHardwareKeyCreationSupport(true) }
        val entries = beginCreate().createEntries
        assertEquals(listOf(OpenPasskeyAuthService.DEVICE_ACCOUNT, OpenPasskeyAuthService.HARDWARE_KEY_ACCOUNT), entries.map { it.accountName.toString() })
        assertEquals(OpenPasskeyAuthService.HARDWARE_KEY_ACCOUNT,
            shadowOf(entries[1].pendingIntent).savedIntent.getBundleExtra(OpenPasskeyAuthService.CREDENTIAL_DATA_EXTRA)!!.getString("accountId"))
    }

    @Test
    fun beginGetListsTheHardwareTokenAndThePasskeysOfTheRpId() {
        TestHost.startApp()
        val alice = TestHost.addPasskey("example.com", "Example", "alice", "work")
        val bob = TestHost.addPasskey("example.com", "Example", "bob")
        // carol's passkey belongs to other.org and must not appear in the answer for example.com.
        TestHost.addPasskey("other.org", "Other", "carol")
        Locator.appSecret = null // the system binds the service in a fresh process

        // Only the public-key option is requested. The answer lists the hardware token first, then
        // the two example.com passkeys in the order they were saved.
        val entries = beginGet(BeginGetPublicKeyCredentialOption(Bundle(), "1", getJson)).result!!.credentialEntries
            .map { it as PublicKeyCredentialEntry }
        // A passkey's username is its description when it has one and the user name otherwise.
        // alice's entry shows "work" with alice as display name, while bob, saved without a
        // description, shows "bob".
        assertEquals(listOf("FiDO Hardware Token", "work", "bob"), entries.map { it.username.toString() })
        assertEquals("alice", entries[1].displayName.toString())
        // The hardware token's intent carries no credential bundle. Each passkey's intent has
        // GET_PASSKEY_INTENT_ACTION and the base64url id of its own credential.
        assertNull(shadowOf(entries[0].pendingIntent).savedIntent.getBundleExtra(OpenPasskeyAuthService.CREDENTIAL_DATA_EXTRA))
        val ids = entries.drop(1).map {
            val intent = shadowOf(it.pendingIntent).savedIntent
            assertEquals(OpenPasskeyAuthService.GET_PASSKEY_INTENT_ACTION, intent.action)
            intent.getBundleExtra(OpenPasskeyAuthService.CREDENTIAL_DATA_EXTRA)!!.getString("credentialId")
        }
        assertEquals(listOf(alice, bob).map { OpenPasskeyAuthUtils.b64Encode(it) }, ids)
    }

    @Test
    fun passwordOptionIsRefusedAndClearDoesNothing() {
        // A password option next to the passkey option makes the whole request fail with
        // GetCredentialUnknownException, with no partial result.
        val refused = beginGet(BeginGetPublicKeyCredentialOption(Bundle(), "1", getJson), BeginGetPasswordOption(emptySet(), Bundle(), "2"))
        assertNull(refused.result)
        assertTrue(refused.error is GetCredentialUnknownException)

        // Clear answers with onResult(null) and does nothing else, which only the answered flag
        // can show.
        val clear = Receiver<Void?, ClearCredentialException>()
        service().onClearCredentialStateRequest(ProviderClearCredentialStateRequest(TestHost.callingApp()), CancellationSignal(), clear)
        assertTrue(clear.answered)
        assertNull(clear.result)
        assertNull(clear.error)
    }
}
