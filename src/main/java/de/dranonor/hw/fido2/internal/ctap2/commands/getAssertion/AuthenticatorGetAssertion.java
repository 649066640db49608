/*
 * Command value for getAssertion, which Ctap2Client.getAssertion fills through create with the
 * relying party id, the client data hash, the allow list and an optional pinAuth.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.getAssertion;

import de.dranonor.hw.fido2.domain.PublicKeyCredentialDescriptor;
import de.dranonor.hw.fido2.internal.ctap2.commands.getInfo.AuthenticatorOptions;

import java.util.List;

/**
 * authenticatorGetAssertion (0x02). clientDataJson travels beside the request so that the response
 * can hand it back; it is not sent to the authenticator.
 */
public abstract class AuthenticatorGetAssertion {
    public static final byte COMMAND_CODE = 0x02;

    public abstract byte commandValue();

    public abstract String rpId();

    public abstract byte[] clientDataHash();

    public abstract String clientDataJson();

    /**
     * Null rather than empty when there is nothing to allow, as Ctap2Client passes it.
     */
    public abstract List<PublicKeyCredentialDescriptor> allowList();

    /**
     * extensions and options are package-private, and create always sets them to null.
     */
    abstract byte[] extensions();

    abstract AuthenticatorOptions options();

    public abstract byte[] pinAuth();

    /**
     * 1 when pinAuth is set and null otherwise, in Ctap2Client's calls.
     */
    public abstract Integer pinProtocol();

    public static AuthenticatorGetAssertion create(String rpId, byte[] clientDataHash, String clientDataJson,
                                                   List<PublicKeyCredentialDescriptor> allowList,
                                                   byte[] pinAuth, Integer pinProtocol) {
        return new AutoValue_AuthenticatorGetAssertion(COMMAND_CODE, rpId, clientDataHash, clientDataJson, allowList,
                null, null, pinAuth, pinProtocol);
    }
}
