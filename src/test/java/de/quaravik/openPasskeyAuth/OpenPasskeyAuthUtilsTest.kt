/*
 * Runs three helpers of OpenPasskeyAuthUtils on Robolectric: base64url coding without padding, the
 * WebAuthn origin derived from a CallingAppInfo, and the rp id check against that origin. Every
 * calling app comes from TestHost.callingApp, signed with TestHost.callerCert, so the expected
 * origin hash is computed here from the same bytes.
 */
package de.quaravik.openPasskeyAuth

import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

/** The rules the jobs rest on: WebAuthn base64url, the caller's origin and the rp id check. */
@RunWith(RobolectricTestRunner::class)
class OpenPasskeyAuthUtilsTest {
    @Test
    fun base64UrlWithoutPaddingRoundTripsAndRejectsBadInput() {
        // Five bytes give seven characters: 40 bits fill six 6-bit characters with four bits left
        // over, and no '=' pads the result to eight. The output holds '-' and '_', where standard
        // base64 would have '+' and '/'.
        val bytes = byteArrayOf(-5, -1, 62, 63, 0)
        assertEquals("-_8-PwA", OpenPasskeyAuthUtils.b64Encode(bytes))
        assertArrayEquals(bytes, OpenPasskeyAuthUtils.b64Decode("-_8-PwA"))
        assertArrayEquals("user".toByteArray(), OpenPasskeyAuthUtils.b64Decode("dXNlcg"))
        assertNull(OpenPasskeyAuthUtils.b64Decode(null))
        // Input that does not decode, including the standard alphabet's '+' and '/', makes
        // b64Decode return null rather than throw, the same as for a null input.
        assertNull(OpenPasskeyAuthUtils.b64Decode("%%not-base64%%"))
        assertNull(OpenPasskeyAuthUtils.b64Decode("a+b/"))
        assertArrayEquals(bytes.copyOf(4), OpenPasskeyAuthUtils.getIV(OpenPasskeyAuthUtils.b64Encode(bytes.copyOf(4))).iv)
    }

    @Test
    fun originIsTheBrowsersOrElseTheAppsSigningKeyHash() {
        val hash = OpenPasskeyAuthUtils.b64Encode(MessageDigest.getInstance("SHA-256").digest(TestHost.callerCert))
        // Without an origin the caller is an app, and its origin is android:apk-key-hash: followed
        // by the base64url SHA-256 of its signing certificate. With an origin, as a browser passes
        // one, that origin is returned as given.
        assertEquals("android:apk-key-hash:$hash", OpenPasskeyAuthUtils.appInfoToOrigin(TestHost.callingApp()))
        assertEquals("https://login.example.com", OpenPasskeyAuthUtils.appInfoToOrigin(TestHost.callingApp("https://login.example.com")))
    }

    @Test
    fun rpIdMustMatchTheBrowsersOrigin() {
        // An app caller carries no web origin, so the rp id passes unchanged. A browser origin
        // passes when its host is the rp id or one of its subdomains, such as login.example.com.
        // Both example.org and badexample.com throw, so the match works on whole labels and not on
        // a bare string suffix.
        assertEquals("example.com", OpenPasskeyAuthUtils.validateRpId(TestHost.callingApp(), "example.com"))
        assertEquals("example.com", OpenPasskeyAuthUtils.validateRpId(TestHost.callingApp("https://example.com"), "example.com"))
        assertEquals("example.com", OpenPasskeyAuthUtils.validateRpId(TestHost.callingApp("https://login.example.com"), "example.com"))
        assertThrows(SecurityException::class.java) { OpenPasskeyAuthUtils.validateRpId(TestHost.callingApp("https://example.org"), "example.com") }
        assertThrows(SecurityException::class.java) { OpenPasskeyAuthUtils.validateRpId(TestHost.callingApp("https://badexample.com"), "example.com") }
    }
}
