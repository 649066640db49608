/*
 * Authenticator reply to credential creation: it adds raw attestationObject and authenticatorData
 * bytes to the base response. create builds the concrete value, whose constructor throws
 * NullPointerException for any null array.
 */
package de.dranonor.hw.fido2.domain.create;

import de.dranonor.hw.fido2.domain.AuthenticatorResponse;

public abstract class AuthenticatorAttestationResponse extends AuthenticatorResponse {
    public abstract byte[] attestationObject();
    public abstract byte[] authenticatorData();

    public static AuthenticatorAttestationResponse create(byte[] clientDataJson, byte[] attestationObject, byte[] authenticatorData) {
        return new AutoValue_AuthenticatorAttestationResponse(clientDataJson, attestationObject, authenticatorData);
    }
}
