/*
 * Encodes bytes with Android's Base64, combining the URL-safe alphabet with the no-padding and
 * no-wrap flags in a single call.
 */
package de.dranonor.hw.fido2.internal.utils;

import android.util.Base64;

/**
 * Base64url without padding or line breaks, as WebAuthn writes binary values in JSON.
 */
public class WebsafeBase64 {
    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
