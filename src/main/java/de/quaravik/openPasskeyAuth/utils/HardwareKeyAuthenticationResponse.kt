/*
 * Builds an assertion response from raw parts. The client data bytes are parsed into clientJson,
 * and json() writes each part base64url-encoded.
 */
package de.quaravik.openPasskeyAuth.utils

import androidx.credentials.webauthn.AuthenticatorResponse
import org.json.JSONObject

/**
 * An assertion whose parts were made elsewhere (by a security key, or signed by the device key),
 * in the form FidoPublicKeyCredential.json() puts under "response".
 */
class HardwareKeyAuthenticationResponse(
    private val clientDataJSON: ByteArray,
    private val userHandle: ByteArray?,
    private val authenticatorData: ByteArray,
    private val signature: ByteArray,
) : AuthenticatorResponse {
    /**
     * String(bytes) decodes as UTF-8. Client data that is not valid JSON throws here, at
     * construction.
     */
    override var clientJson: JSONObject = JSONObject(String(clientDataJSON))

    override fun json(): JSONObject {
        val json = JSONObject()
        json.put("clientDataJSON", OpenPasskeyAuthUtils.b64Encode(clientDataJSON))
        json.put("authenticatorData", OpenPasskeyAuthUtils.b64Encode(authenticatorData))
        json.put("signature", OpenPasskeyAuthUtils.b64Encode(signature))
        // userHandle is left out entirely when absent, not written as null.
        if (userHandle != null) json.put("userHandle", OpenPasskeyAuthUtils.b64Encode(userHandle))
        return json
    }
}
