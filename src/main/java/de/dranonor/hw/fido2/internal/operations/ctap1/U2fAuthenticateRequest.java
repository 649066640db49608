/*
 * Package-private holder of the three byte fields that an authenticate APDU is built from.
 */
package de.dranonor.hw.fido2.internal.operations.ctap1;

/**
 * The parameters of a U2F (CTAP1) authenticate APDU.
 */
abstract class U2fAuthenticateRequest {
    abstract byte[] challengeParameter();

    abstract byte[] applicationParameter();

    abstract byte[] keyHandle();
}
