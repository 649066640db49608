package de.quaravik.openPasskeyAuth

import android.content.Context
import de.quaravik.openPasskeyAuth.utils.CredentialDataManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 1: the app starts, makes its lock key and app secret, and encrypts the credential store. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UserAtBiometricPrompt::class])
class AppStartTest {
    @Before fun setUp() = TestHost.setUp()
    @After fun tearDown() = TestHost.tearDown()

    @Test
    fun startCreatesLockKeyAndSecretAndEncryptsTheStore() {
        val store = TestHost.app.getSharedPreferences(TestHost.app.packageName, Context.MODE_PRIVATE)
        store.edit().putString("PREF_CREDENTIAL_SET", """{"list":[{"rpid":"example.com","credentialId":[1,2]}]}""").commit()

        TestHost.startApp()

        assertTrue("opa_lock_app_key" in TestHost.keyAliases())
        val secret = TestHost.prefs().appUnlockSecret
        assertFalse(secret.isNullOrBlank())
        assertEquals(secret, Locator.appSecret)
        assertFalse(store.getString("PREF_CREDENTIAL_SET", "")!!.startsWith("{"))
        assertEquals(listOf("example.com"), CredentialDataManager.loadAll(TestHost.app).map { it.rpid })
    }

    @Test
    fun secondStartKeepsTheSecret() {
        TestHost.startApp()
        val secret = TestHost.prefs().appUnlockSecret
        Locator.appSecret = null
        TestHost.startApp()
        assertEquals(secret, TestHost.prefs().appUnlockSecret)
        assertEquals(secret, Locator.appSecret)
    }
}
