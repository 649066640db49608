/*
 * Holds what makeCredential returns together with the request's client data, so one object has
 * every part the resulting credential needs.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.makeCredential;

/**
 * The new credential: attestation format, authData (with the attested credential data) and the
 * attestation statement as CBOR, plus the client data JSON of the request.
 */
public abstract class AuthenticatorMakeCredentialResponse {
    public abstract String fmt();

    public abstract byte[] authData();

    public abstract byte[] attStmt();

    /**
     * Stored as bytes here, while the request carries the same client data as a String.
     */
    public abstract byte[] clientDataJSON();

    public static AuthenticatorMakeCredentialResponse create(String fmt, byte[] authData, byte[] attStmt,
                                                             byte[] clientDataJSON) {
        return new AutoValue_AuthenticatorMakeCredentialResponse(fmt, authData, attStmt, clientDataJSON);
    }
}
