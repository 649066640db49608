/*
 * Plain value for a getAssertion answer; credential and user may be null, and Ctap2Client then
 * takes the id from the first allow list entry and leaves the user handle null.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.getAssertion;

import de.dranonor.hw.fido2.domain.PublicKeyCredentialUserEntity;

/**
 * The assertion: the credential id used, authData, the signature over authData || clientDataHash,
 * the user (its id is the user handle) and the client data JSON of the request.
 */
public abstract class AuthenticatorGetAssertionResponse {
    public abstract byte[] credential();

    public abstract byte[] authData();

    public abstract byte[] signature();

    public abstract PublicKeyCredentialUserEntity user();

    public abstract Integer numberOfCredentials();

    /**
     * Echo of the request's client data JSON as bytes, so the result can be built without the
     * original command.
     */
    public abstract byte[] clientDataJSON();

    public static AuthenticatorGetAssertionResponse create(byte[] credential, byte[] authData, byte[] signature,
                                                           PublicKeyCredentialUserEntity user,
                                                           Integer numberOfCredentials, byte[] clientDataJSON) {
        return new AutoValue_AuthenticatorGetAssertionResponse(credential, authData, signature, user,
                numberOfCredentials, clientDataJSON);
    }

}
