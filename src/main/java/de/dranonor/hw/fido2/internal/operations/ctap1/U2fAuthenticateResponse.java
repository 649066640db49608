/*
 * Package-private holder of the presence byte, the counter and the signature from an authenticate
 * answer.
 */
package de.dranonor.hw.fido2.internal.operations.ctap1;

/**
 * The answer to a U2F (CTAP1) authenticate APDU.
 */
abstract class U2fAuthenticateResponse {
    abstract byte presence();

    abstract int counter();

    abstract byte[] signature();
}
