/*
 * Plain value for a clientPin answer; fields not asked for are null, and Ctap2Client checks for
 * them and turns a missing one into a missing-parameter error.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.clientPin;

/**
 * Answer to a clientPin command: the authenticator's COSE key (CBOR), the encrypted pinToken or the
 * retries left, whichever the subcommand asked for.
 */
public abstract class AuthenticatorClientPinResponse {
    public abstract byte[] keyAgreement();

    public abstract byte[] pinToken();

    public abstract Integer retries();

    public static AuthenticatorClientPinResponse create(byte[] keyAgreement, byte[] pinToken, Integer retries) {
        return new AutoValue_AuthenticatorClientPinResponse(keyAgreement, pinToken, retries);
    }
}
