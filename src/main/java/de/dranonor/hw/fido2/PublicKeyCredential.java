/*
 * Pairs a credential id with the authenticator response. The id array is shared with whoever
 * passed it to create, so neither side should change it afterwards.
 */
package de.dranonor.hw.fido2;

import de.dranonor.hw.fido2.domain.AuthenticatorResponse;

/**
 * The result of a WebAuthn operation: the credential id and the authenticator's response.
 */
public abstract class PublicKeyCredential {
    public abstract byte[] rawId();

    public abstract AuthenticatorResponse response();

    /**
     * Throws NullPointerException if either argument is null. rawId is kept without copying.
     */
    public static PublicKeyCredential create(byte[] rawId, AuthenticatorResponse response) {
        return new AutoValue_PublicKeyCredential(rawId, response);
    }
}
