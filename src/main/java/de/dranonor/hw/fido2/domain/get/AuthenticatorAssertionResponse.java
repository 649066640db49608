/*
 * Immutable value for an assertion's result, built through create; Ctap2Client.getAssertion passes
 * the authenticator's authData and signature, and the user entity's id, straight into it.
 */
package de.dranonor.hw.fido2.domain.get;

import de.dranonor.hw.fido2.domain.AuthenticatorResponse;

public abstract class AuthenticatorAssertionResponse extends AuthenticatorResponse {
    public abstract byte[] authenticatorData();
    public abstract byte[] signature();
    /**
     * Null when the authenticator returned no user entity.
     */
    public abstract byte[] userHandle();

    /**
     * Throws NullPointerException if clientDataJson, authenticatorData or signature is null;
     * userHandle may be null. The arrays are kept without copying.
     */
    public static AuthenticatorAssertionResponse create(byte[] clientDataJson, byte[] authenticatorData, byte[] signature, byte[] userHandle) {
        return new AutoValue_AuthenticatorAssertionResponse(clientDataJson, authenticatorData, signature, userHandle);
    }
}
