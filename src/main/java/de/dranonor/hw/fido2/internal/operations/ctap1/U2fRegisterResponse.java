/*
 * Package-private holder of the four byte parts of a register answer: public key, key handle,
 * certificate and signature.
 */
package de.dranonor.hw.fido2.internal.operations.ctap1;

/**
 * The answer to a U2F (CTAP1) register APDU.
 */
abstract class U2fRegisterResponse {
    abstract byte[] publicKey();

    abstract byte[] keyHandle();

    abstract byte[] attestationCertificate();

    abstract byte[] signature();
}
