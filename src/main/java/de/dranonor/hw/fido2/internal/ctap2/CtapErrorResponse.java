/*
 * Value holding one CTAP status byte. Ctap2Client also creates these itself, for missing response
 * fields and for a PIN that is required but not given, so not every instance came from the device.
 */
package de.dranonor.hw.fido2.internal.ctap2;

/**
 * A CTAP2 status other than success, as the authenticator answered it. The codes used here are
 * listed as constants.
 */
public abstract class CtapErrorResponse {
    public static final byte CTAP2_ERR_INVALID_CBOR = 0x12;
    public static final byte CTAP2_ERR_MISSING_PARAMETER = 0x14;
    public static final byte CTAP2_ERR_CREDENTIAL_EXCLUDED = 0x19;
    public static final byte CTAP2_ERR_UNSUPPORTED_ALGORITHM = 0x26;
    public static final byte CTAP2_ERR_INVALID_OPTION = 0x2C;
    public static final byte CTAP2_ERR_NO_CREDENTIALS = 0x2E;
    public static final byte CTAP2_ERR_PIN_INVALID = 0x31;
    public static final byte CTAP2_ERR_PIN_BLOCKED = 0x32;
    public static final byte CTAP2_ERR_PIN_AUTH_INVALID = 0x33;
    public static final byte CTAP2_ERR_PIN_NOT_SET = 0x35;
    public static final byte CTAP2_ERR_PIN_REQUIRED = 0x36;
    /**
     * Stored as a Java byte; every constant here is below 0x80, so none turns negative.
     */
    public static final byte CTAP1_ERR_OTHER = 0x7F;

    public abstract byte errorCode();

    public static CtapErrorResponse create(byte errorCode) {
        return new AutoValue_CtapErrorResponse(errorCode);
    }
}
