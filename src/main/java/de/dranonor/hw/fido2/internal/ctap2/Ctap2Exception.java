/*
 * IOException that carries the authenticator's error response and, for PIN failures, the retries
 * left; the message shows the code as two hex digits, for example "CTAP2 error 0x31".
 */
package de.dranonor.hw.fido2.internal.ctap2;

import java.io.IOException;

/**
 * The authenticator answered with a CTAP2 error. For a refused PIN the client adds the retries left.
 */
public class Ctap2Exception extends IOException {
    private final CtapErrorResponse errorResponse;
    /**
     * In the shown client this is set only by getPinToken: the retries after PIN_INVALID, 0 after
     * PIN_BLOCKED, and null otherwise.
     */
    private final Integer pinRetries;

    public Ctap2Exception(CtapErrorResponse errorResponse) {
        this(errorResponse, null);
    }

    public Ctap2Exception(CtapErrorResponse errorResponse, Integer pinRetries) {
        super(String.format("CTAP2 error 0x%02x", errorResponse.errorCode()));
        this.errorResponse = errorResponse;
        this.pinRetries = pinRetries;
    }

    public CtapErrorResponse errorResponse() {
        return errorResponse;
    }

    public byte errorCode() {
        return errorResponse.errorCode();
    }

    public Integer pinRetries() {
        return pinRetries;
    }
}
