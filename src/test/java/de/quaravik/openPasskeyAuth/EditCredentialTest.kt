/*
 * Drives the credential edit screen under Robolectric and Compose, starting it with a bundle that
 * names a relying party and a Base64 credential ID. Each test first adds a passkey through the app
 * that TestHost starts, closes those activities, then opens the edit screen on its own. It checks
 * both the UI and what CredentialDataManager has stored. The shadow UserAtBiometricPrompt stands
 * in for the user at the prompt.
 */
package de.quaravik.openPasskeyAuth

import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import de.quaravik.openPasskeyAuth.ui.EditCredentialActivity
import de.quaravik.openPasskeyAuth.utils.CredentialDataManager
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Editing one passkey. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UserAtBiometricPrompt::class])
class EditCredentialTest {
    /**
     * An empty rule: the tests launch the activities through TestHost, and the rule only finds and
     * works the Compose nodes of whichever activity is shown.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @Before fun setUp() = TestHost.setUp()
    @After fun tearDown() = TestHost.tearDown()

    /**
     * Both values go into one nested Bundle under EDIT_CREDENTIAL_DATA; passing null stores a null
     * string, so a test can leave out either half of the pair.
     */
    private fun editIntent(rpId: String?, credentialId: String?) = Intent(TestHost.app, EditCredentialActivity::class.java)
        .putExtra(EditCredentialActivity.EDIT_CREDENTIAL_DATA, Bundle().apply {
            putString(EditCredentialActivity.RP_ID, rpId); putString(EditCredentialActivity.CREDENTIAL_ID, credentialId)
        })

    /**
     * single() also asserts that exactly one credential is stored, so a save that added a copy
     * instead of updating the entry would fail here.
     */
    private fun stored() = CredentialDataManager.loadAll(TestHost.app).single()

    @Test
    fun descriptionAlwaysEditableOtherFieldsAfterTheSwitchAndSaveStores() {
        TestHost.startApp()
        val id = TestHost.addPasskey("example.com", "Example", "alice", "old")
        // Closing the app's activities leaves the edit screen as the only one the Compose rule
        // sees.
        TestHost.closeAll()
        val edit = TestHost.start(EditCredentialActivity::class.java, editIntent("example.com", OpenPasskeyAuthUtils.b64Encode(id)))

        // Before the switch only the description field accepts input; service name and user name
        // are shown but disabled.
        compose.onNodeWithText("Example").assertIsNotEnabled()
        compose.onNodeWithText("alice").assertIsNotEnabled()
        compose.onNodeWithText("old").assertIsEnabled().performTextReplacement("new")
        // The switch sits below the fields, so it is scrolled into view before the click.
        compose.onNodeWithText(TestHost.app.getString(R.string.allow_editing_all_entries)).performScrollTo().performClick()
        compose.onNodeWithText("Example").assertIsEnabled().performTextReplacement("Renamed")
        compose.onNodeWithText("alice").performTextReplacement("alice2")
        compose.onNodeWithContentDescription("Test").performClick()

        assertTrue(edit.isFinishing)
        // The relying party ID stays as it was, since only the three text fields were changed.
        with(stored()) { assertEquals(listOf("Renamed", "alice2", "new", "example.com"), listOf(serviceName, displayName, description, rpid)) }
    }

    @Test
    fun deleteRemovesThePasskeyAndEndsTheScreen() {
        TestHost.startApp()
        val id = TestHost.addPasskey("example.com", "Example", "alice")
        TestHost.closeAll()
        val edit = TestHost.start(EditCredentialActivity::class.java, editIntent("example.com", OpenPasskeyAuthUtils.b64Encode(id)))
        compose.onNodeWithContentDescription("Delete Credential from Key").performClick()
        // Idling lets the screen show the biometric prompt, and succeed() answers it as the user
        // would; the delete only goes through after that.
        TestHost.idle()
        UserAtBiometricPrompt.succeed()
        assertTrue(CredentialDataManager.loadAll(TestHost.app).isEmpty())
        // The keystore alias is the prefix plus the Base64 ID, so its absence shows that the
        // private key went along with the stored entry.
        assertFalse("opa-" + OpenPasskeyAuthUtils.b64Encode(id) in TestHost.keyAliases())
    }

    @Test
    fun missingOrUnknownCredentialEndsTheScreen() {
        TestHost.startApp()
        val id = TestHost.addPasskey("example.com", "Example", "alice")
        val known = OpenPasskeyAuthUtils.b64Encode(id)
        // Each intent lacks one thing: the bundle, the credential ID, the relying party, a
        // decodable ID, a known ID, or the matching relying party. Every one must make the screen
        // finish at once, and the intent's text names the failing case.
        listOf(
            Intent(TestHost.app, EditCredentialActivity::class.java),
            editIntent("example.com", null),
            editIntent(null, known),
            editIntent("example.com", "%%not-base64%%"),
            editIntent("example.com", OpenPasskeyAuthUtils.b64Encode(byteArrayOf(1, 2, 3))),
            editIntent("other.org", known),
        ).forEach { assertTrue(it.toString(), TestHost.start(EditCredentialActivity::class.java, it).isFinishing) }
        // The known pair is the control case: the same screen stays open, so the finishes above
        // come from the bad input.
        assertFalse(TestHost.start(EditCredentialActivity::class.java, editIntent("example.com", known)).isFinishing)
    }
}
