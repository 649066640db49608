/*
 * Plain value for getInfo's answer; Ctap2Client reads only options().clientPin() from it, to
 * decide whether a PIN is required before makeCredential or getAssertion.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.getInfo;

import java.util.List;

/**
 * What the authenticator says about itself. aaguid is the 16-byte AAGUID as lower-case hex.
 */
public abstract class AuthenticatorGetInfoResponse {
    public abstract List<String> versions();

    public abstract List<String> extensions();

    public abstract String aaguid();

    public abstract AuthenticatorOptions options();

    public abstract int maxMsgSize();

    /**
     * The protocols as listed by the authenticator; Ctap2Client sends protocol 1 without
     * consulting this list.
     */
    public abstract List<Integer> pinProtocols();

    public static AuthenticatorGetInfoResponse create(List<String> versions, List<String> extensions, String aaguid,
                                                      AuthenticatorOptions options, int maxMsgSize,
                                                      List<Integer> pinProtocols) {
        return new AutoValue_AuthenticatorGetInfoResponse(versions, extensions, aaguid, options, maxMsgSize, pinProtocols);
    }
}
