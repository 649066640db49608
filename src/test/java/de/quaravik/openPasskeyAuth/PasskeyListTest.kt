/*
 * Drives the main screen's passkey list through Compose test rules on Robolectric.
 * TestHost.addPasskey writes passkeys straight into the keystore and CredentialDataManager, and
 * the screen is then restarted so that it loads them. The tests cover showing, opening the site,
 * editing, deleting, a stored list that cannot be read, and drag reordering. UserAtBiometricPrompt
 * stands in for the framework prompt, so a test approves a deletion by calling succeed().
 */
package de.quaravik.openPasskeyAuth

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import de.quaravik.openPasskeyAuth.ui.EditCredentialActivity
import de.quaravik.openPasskeyAuth.utils.CredentialDataManager
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The passkey list on the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UserAtBiometricPrompt::class])
class PasskeyListTest {
    /**
     * An empty rule launches nothing itself; it works on whatever activity TestHost starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * setUp installs the keystore and writes the default settings, and tearDown closes every
     * started screen, so no keys, prompts or screens carry over to the next test.
     */
    @Before fun setUp() = TestHost.setUp()
    @After fun tearDown() = TestHost.tearDown()

    private fun str(id: Int) = TestHost.app.getString(id)

    @Test
    fun listShowsOpensEditsAndDeletesPasskeys() {
        TestHost.startApp()
        val first = TestHost.addPasskey("example.com", "Example", "alice", "work")
        val second = TestHost.addPasskey("other.org", "Other", "bob")
        // startApp ran first because, as TestHost notes, it creates the lock key and the app
        // secret. With both passkeys written, a fresh MainActivity is started so that its list is
        // built from the store.
        TestHost.closeAll()
        val main = TestHost.startApp()

        listOf("Example", "example.com", "alice", "work", "Other", "other.org", "bob").forEach { compose.onNodeWithText(it).assertExists() }
        // Both passkeys were saved with SECURITY_LEVEL_TRUSTED_ENVIRONMENT, so each card shows the
        // key_trusted label once.
        compose.onAllNodesWithText(str(R.string.key_trusted)).assertCountEquals(2)

        compose.onNodeWithText("Example").performClick()
        assertEquals("https://example.com", shadowOf(main).nextStartedActivity.dataString)

        // Cards appear in saved order, so index 1 is the edit button of other.org. The edit screen
        // receives the rp id and the base64url credential id in one bundle.
        compose.onAllNodesWithContentDescription(str(R.string.edit_key_description))[1].performClick()
        val edit = shadowOf(main).nextStartedActivity
        assertEquals(EditCredentialActivity::class.java.name, edit.component!!.className)
        val data = edit.getBundleExtra(EditCredentialActivity.EDIT_CREDENTIAL_DATA)!!
        assertEquals("other.org", data.getString(EditCredentialActivity.RP_ID))
        assertEquals(OpenPasskeyAuthUtils.b64Encode(second), data.getString(EditCredentialActivity.CREDENTIAL_ID))

        // Delete waits for a biometric prompt. idle() lets the flow reach authenticate, and
        // succeed() approves it. Afterwards only the first entry and its keystore key, aliased
        // opa- plus its base64url id, are gone.
        compose.onAllNodesWithContentDescription(str(R.string.delete))[0].performClick()
        TestHost.idle()
        UserAtBiometricPrompt.succeed()
        assertEquals(listOf("other.org"), CredentialDataManager.loadAll(TestHost.app).map { it.rpid })
        assertFalse("opa-" + OpenPasskeyAuthUtils.b64Encode(first) in TestHost.keyAliases())
        assertTrue("opa-" + OpenPasskeyAuthUtils.b64Encode(second) in TestHost.keyAliases())
    }

    @Test
    fun otherVersionOfTheListDropsTheDeletedEntry() {
        TestHost.startApp()
        TestHost.addPasskey("example.com", "Example", "alice")
        TestHost.closeAll()
        TestHost.start(MainActivity::class.java)

        // the card and its delete button are the two clickable nodes
        compose.onAllNodes(hasClickAction())[1].performClick()
        compose.onNodeWithText("Yes").performClick()
        compose.waitForIdle()
        assertTrue(CredentialDataManager.loadAll(TestHost.app).isEmpty())
        compose.onNodeWithText("Example").assertDoesNotExist()
    }

    @Test
    fun aStoreThatCannotBeReadIsNotOverwritten() {
        TestHost.startApp()
        val store = TestHost.app.getSharedPreferences(TestHost.app.packageName, Context.MODE_PRIVATE)
        store.edit().putString("PREF_CREDENTIAL_SET", "not a credential list").commit()
        CredentialDataManager.updateEncrypt(TestHost.app)
        val stored = store.getString("PREF_CREDENTIAL_SET", "")

        assertThrows(Exception::class.java) { TestHost.addPasskey("example.com", "Example", "alice") }
        assertEquals(stored, store.getString("PREF_CREDENTIAL_SET", ""))
    }

    @Test
    fun longPressDragReordersTheStoredList() {
        TestHost.startApp()
        TestHost.addPasskey("a.example", "First", "u1")
        TestHost.addPasskey("b.example", "Second", "u2")
        TestHost.closeAll()
        TestHost.startApp()

        // A long press: the finger goes down, is held 1000 ms, then makes twenty 40-pixel moves
        // upwards, 800 pixels in all. This drags Second above First, and the assertion checks that
        // the saved order changed, not only the screen.
        compose.onNodeWithText("Second").performTouchInput {
            down(center)
            advanceEventTime(1000)
            repeat(20) { moveBy(Offset(0f, -40f)) }
            up()
        }
        compose.waitForIdle()
        assertEquals(listOf("b.example", "a.example"), CredentialDataManager.loadAll(TestHost.app).map { it.rpid })
    }
}
