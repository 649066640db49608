/*
 * Lets PublicKeyCredential hold either response kind behind one clientDataJson accessor.
 */
package de.dranonor.hw.fido2.domain;

/**
 * Common parent of the attestation (create) and assertion (get) responses. Both carry the client
 * data JSON the authenticator signed over.
 */
public abstract class AuthenticatorResponse {
    public abstract byte[] clientDataJson();
}
