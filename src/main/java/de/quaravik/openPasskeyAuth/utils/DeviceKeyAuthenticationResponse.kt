/*
 * Wraps an assertion so that both its JSON and clientJson use the given base64url client data,
 * while every other field comes from the wrapped response.
 */
package de.quaravik.openPasskeyAuth.utils

import androidx.credentials.webauthn.AuthenticatorAssertionResponse
import androidx.credentials.webauthn.AuthenticatorResponse
import org.json.JSONObject

/**
 * A signed device-key assertion whose client data is the given base64url JSON instead of the one
 * the assertion built itself.
 */
class DeviceKeyAuthenticationResponse(
    private val response: AuthenticatorAssertionResponse,
    private val clientDataJSONb64: String,
) : AuthenticatorResponse {
    /**
     * Throws at construction when the string does not decode, because b64Decode then returns null
     * and the !! fails.
     */
    override var clientJson: JSONObject = JSONObject(String(OpenPasskeyAuthUtils.b64Decode(clientDataJSONb64)!!))

    /**
     * put replaces the clientDataJSON entry in the object that response.json() returned.
     */
    override fun json(): JSONObject = response.json().put("clientDataJSON", clientDataJSONb64)
}
