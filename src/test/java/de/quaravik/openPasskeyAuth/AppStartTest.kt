/*
 * Checks what the app's start leaves behind: the keystore alias, the stored and in-memory app
 * secret, and the credential store. TestHost runs the app and reads its prefs and keystore, and
 * UserAtBiometricPrompt shadows the biometric prompt.
 */
package de.quaravik.openPasskeyAuth

import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import de.quaravik.openPasskeyAuth.utils.CredentialDataManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.security.KeyStore
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app starts, makes its lock key and app secret, and encrypts the credential store. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UserAtBiometricPrompt::class])
class AppStartTest {
    @Before fun setUp() = TestHost.setUp()
    @After fun tearDown() = TestHost.tearDown()

    @Test
    fun startCreatesLockKeyAndSecretAndEncryptsTheStore() {
        val store = TestHost.app.getSharedPreferences(TestHost.app.packageName, Context.MODE_PRIVATE)
        // A store in plain JSON, beginning with a brace, is written before the start, so the start
        // has to convert it.
        store.edit().putString("PREF_CREDENTIAL_SET", """{"list":[{"rpid":"example.com","credentialId":[1,2]}]}""").commit()

        TestHost.startApp()

        assertTrue("opa_lock_app_key" in TestHost.keyAliases())
        val secret = TestHost.prefs().appUnlockSecret
        assertFalse(secret.isNullOrBlank())
        assertEquals(secret, Locator.appSecret)
        // No leading brace means the stored value was rewritten and is no longer plain JSON.
        // loadAll still reads back the one entry.
        assertFalse(store.getString("PREF_CREDENTIAL_SET", "")!!.startsWith("{"))
        assertEquals(listOf("example.com"), CredentialDataManager.loadAll(TestHost.app).map { it.rpid })
    }

    @Test
    fun lockKeyFallsBackToTheTeeWhenStrongBoxRefusesItAndTakesTheUnlockPrompt() {
        // the device declares StrongBox, but its StrongBox refuses the key when it is generated
        shadowOf(TestHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)

        TestHost.startApp()

        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey("opa_lock_app_key", null) as SecretKey
        val info = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore").getKeySpec(key, KeyInfo::class.java) as KeyInfo
        // The key ends in the trusted environment and not in StrongBox, so creation went on after
        // StrongBox refused it.
        assertEquals(KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, info.securityLevel)
        // BiometricUnlock's prompt allows only a strong biometric, so the key must accept one
        assertTrue(info.userAuthenticationType and KeyProperties.AUTH_BIOMETRIC_STRONG != 0)
    }

    @Test
    fun secondStartKeepsTheSecret() {
        TestHost.startApp()
        val secret = TestHost.prefs().appUnlockSecret
        // Dropping the in-memory secret models a new process. The second start must read the same
        // secret back rather than make a new one.
        Locator.appSecret = null
        TestHost.startApp()
        assertEquals(secret, TestHost.prefs().appUnlockSecret)
        assertEquals(secret, Locator.appSecret)
    }
}
