/*
 * Covers the info screen and the app lock under Robolectric, with UserAtBiometricPrompt standing
 * in for the user at the biometric prompt. The info test checks where each entry leads by reading
 * the next started activity from the shadow. The unlock test builds the locked state by hand: it
 * encrypts the app secret with the lock cipher and stores the ciphertext and IV in the
 * preferences. It then checks that the unlock screen restores the secret.
 */
package de.quaravik.openPasskeyAuth

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.quaravik.openPasskeyAuth.ui.BiometricUnlock
import de.quaravik.openPasskeyAuth.ui.InfoActivity
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The info screen and unlocking the app. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UserAtBiometricPrompt::class])
class InfoAndUnlockTest {
    @get:Rule val compose = createEmptyComposeRule()
    @Before fun setUp() = TestHost.setUp()
    @After fun tearDown() = TestHost.tearDown()

    @Test
    fun infoLinksOpenTheirPages() {
        TestHost.startApp()
        // Closing the app's activities leaves the info screen as the only Compose host.
        TestHost.closeAll()
        val info = TestHost.start(InfoActivity::class.java)
        compose.onNodeWithText(TestHost.app.getString(R.string.app_information)).assertExists()

        compose.onNodeWithText(TestHost.app.getString(R.string.my_credential_manager)).performScrollTo().performClick()
        // nextStartedActivity removes the intent it returns, so the next call sees only what the
        // following click starts.
        val link = shadowOf(info).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://github.com/ko-koiwai/MyCredentialManager", link.dataString)
        compose.onNodeWithText(TestHost.app.getString(R.string.setup_credman)).performScrollTo().performClick()
        // The setup entry opens the system settings.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(info).nextStartedActivity.action)
        compose.onNodeWithContentDescription(TestHost.app.getString(R.string.back)).performClick()
        assertTrue(info.isFinishing)
    }

    @Test
    fun lockedAppSendsToUnlockWhichRestoresTheSecret() {
        TestHost.startApp()
        // Starting the app has set the secret; it is kept in plain form to compare with after
        // unlocking.
        val plain = Locator.appSecret!!
        // the app lock as the settings screen leaves it: the secret encrypted with the lock key
        val cipher = BiometricUnlock.encryptAppSecretCypher()
        val encrypted = cipher.doFinal(OpenPasskeyAuthUtils.b64Decode(plain))
        runBlocking {
            Locator.userPreferencesRepository.setAppUnlockSecret(OpenPasskeyAuthUtils.b64Encode(encrypted))
            Locator.userPreferencesRepository.appUnlockIV(OpenPasskeyAuthUtils.b64Encode(cipher.iv))
            Locator.userPreferencesRepository.enableScreenLock(true)
        }
        TestHost.closeAll()
        // Clearing the secret mimics a fresh process in which the app is still locked.
        Locator.appSecret = null

        val main = TestHost.startApp()
        // With the lock on and no secret, the main screen hands over to BiometricUnlock and does
        // not set the secret itself.
        assertEquals(BiometricUnlock::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(Locator.appSecret)

        val unlock = TestHost.start(BiometricUnlock::class.java)
        // A successful prompt lets the unlock screen decrypt the stored secret, put it back and
        // finish.
        UserAtBiometricPrompt.succeed()
        assertEquals(plain, Locator.appSecret)
        assertTrue(unlock.isFinishing)
    }
}
