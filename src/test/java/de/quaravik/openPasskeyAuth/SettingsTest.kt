/*
 * Opens SettingsActivity on Robolectric after startApp, clicks rows found by their string
 * resources, and waits through TestHost.awaitPrefs until the DataStore holds the new value. Every
 * switch starts from the defaults that TestHost.setUp writes, so each click flips it to the
 * opposite value. The app lock test takes the lock key from the keystore and decrypts the stored
 * secret with AES-GCM itself, to check exactly what was written.
 */
package de.quaravik.openPasskeyAuth

import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.quaravik.openPasskeyAuth.stub.SoftwareAndroidKeyStore
import de.quaravik.openPasskeyAuth.ui.settings.SettingsActivity
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** The settings screen stores each switch and turns the app lock on and off. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UserAtBiometricPrompt::class])
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @Before fun setUp() = TestHost.setUp()
    @After fun tearDown() = TestHost.tearDown()

    /**
     * performScrollTo brings rows further down into view before they are clicked. onNodeWithText
     * fails unless exactly one node shows that text.
     */
    private fun row(id: Int): SemanticsNodeInteraction = compose.onNodeWithText(TestHost.app.getString(id)).performScrollTo()

    @Test
    fun switchesAreStoredAndReadBack() {
        // StrongBox is reported both as a system feature and by SoftwareAndroidKeyStore. Without
        // them, as the next test shows, the strong box switch is disabled.
        shadowOf(TestHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)
        SoftwareAndroidKeyStore.strongBoxPresent = true
        TestHost.startApp()
        val settings = TestHost.start(SettingsActivity::class.java)

        // Defaults from setUp are: ask for StrongBox off, StrongBox keys on, screenshots off,
        // scrambled PIN on, keyboard off, hardware key off. Each click inverts one of them, which
        // is why some checks are negated.
        row(R.string.ask_for_strong_box_key).performClick()
        TestHost.awaitPrefs { it.askForStrongBoxOnKeyCreation }
        row(R.string.strong_box_key).performClick()
        TestHost.awaitPrefs { !it.strongBoxKey }
        row(R.string.allow_screenshot).performClick()
        TestHost.awaitPrefs { it.allowScreenshots }
        row(R.string.scramble_pin).performClick()
        TestHost.awaitPrefs { !it.scramblePin }
        row(R.string.allow_keyboard).performClick()
        TestHost.awaitPrefs { it.allowKeyboard }
        row(R.string.experimental_hardware_key).performClick()
        TestHost.awaitPrefs { it.experimentalHardwareKeyCredentialCreation }

        // This row opens the system settings screen, and the close button finishes the activity.
        row(R.string.setup_credman).performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(settings).nextStartedActivity.action)
        compose.onNodeWithContentDescription("close").performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun strongBoxSwitchIsOffWithoutStrongBox() {
        TestHost.startApp()
        TestHost.start(SettingsActivity::class.java)
        row(R.string.strong_box_key).assertIsNotEnabled()
    }

    @Test
    fun appLockEncryptsTheSecretWithTheLockKeyAndDisablingDecryptsIt() {
        TestHost.startApp()
        // startApp left the unlocked app secret in Locator; the lock must encrypt this value and
        // later give it back.
        val plain = Locator.appSecret!!
        TestHost.start(SettingsActivity::class.java)

        // Turning the lock on needs biometric approval. idle() lets the screen reach authenticate,
        // and succeed() completes it with the CryptoObject that holds the initialised cipher.
        row(R.string.app_lock_title).performClick()
        TestHost.idle()
        UserAtBiometricPrompt.succeed()
        val locked = TestHost.awaitPrefs { it.appLock }
        assertNotEquals(plain, locked.appUnlockSecret)
        // The stored secret and IV are base64url. Decrypting them with opa_lock_app_key and a
        // 128-bit tag must return the original secret bytes.
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey("opa_lock_app_key", null) as SecretKey
        val decrypted = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, OpenPasskeyAuthUtils.b64Decode(locked.appUnlockIV))) }
            .doFinal(OpenPasskeyAuthUtils.b64Decode(locked.appUnlockSecret))
        assertEquals(plain, OpenPasskeyAuthUtils.b64Encode(decrypted))

        // Locking drops the in-memory secret.
        compose.onNodeWithContentDescription("Lock App").performClick()
        TestHost.idle()
        assertNull(Locator.appSecret)

        // Puts the secret back by hand, as an unlock would, so the lock can be switched off. That
        // needs another approval, and afterwards the secret is stored unencrypted again and stays
        // in Locator.
        Locator.appSecret = plain
        row(R.string.app_lock_title).performClick()
        TestHost.idle()
        UserAtBiometricPrompt.succeed()
        val open = TestHost.awaitPrefs { !it.appLock }
        assertEquals(plain, open.appUnlockSecret)
        assertEquals(plain, Locator.appSecret)
    }
}
