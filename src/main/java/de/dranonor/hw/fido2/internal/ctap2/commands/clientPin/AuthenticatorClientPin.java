/*
 * Command value for the three clientPin subcommands Ctap2Client uses, each built by its own
 * factory, which fixes command code 0x06 and PIN protocol 1. Fields a subcommand does not use are
 * null: get retries and get key agreement carry nothing else, while get pin token carries the
 * platform key and the encrypted PIN hash.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.clientPin;

/**
 * authenticatorClientPin (0x06). keyAgreement is the platform's COSE key as CBOR; the other byte
 * arrays are sent as they are.
 */
public abstract class AuthenticatorClientPin {
    public static final byte COMMAND_CODE = 0x06;
    public static final byte PIN_PROTOCOL_V1 = 0x01;

    public static final byte SUBCOMMAND_GET_RETRIES = 0x01;
    public static final byte SUBCOMMAND_GET_KEY_AGREEMENT = 0x02;
    public static final byte SUBCOMMAND_GET_PIN_TOKEN = 0x05;

    public abstract byte commandValue();

    public abstract byte pinProtocol();

    public abstract byte subCommand();

    public abstract byte[] keyAgreement();

    public abstract byte[] pinAuth();

    public abstract byte[] newPinEnc();

    public abstract byte[] pinHashEnc();

    public static AuthenticatorClientPin createGetRetries() {
        return new AutoValue_AuthenticatorClientPin(COMMAND_CODE, PIN_PROTOCOL_V1, SUBCOMMAND_GET_RETRIES,
                null, null, null, null);
    }

    public static AuthenticatorClientPin createGetKeyAgreement() {
        return new AutoValue_AuthenticatorClientPin(COMMAND_CODE, PIN_PROTOCOL_V1, SUBCOMMAND_GET_KEY_AGREEMENT,
                null, null, null, null);
    }

    /**
     * platformKeyAgreement must already be COSE key bytes in CBOR, and pinHashEnc the 16-byte AES
     * encryption of the truncated PIN hash.
     */
    public static AuthenticatorClientPin createGetPinToken(byte[] platformKeyAgreement, byte[] pinHashEnc) {
        return new AutoValue_AuthenticatorClientPin(COMMAND_CODE, PIN_PROTOCOL_V1, SUBCOMMAND_GET_PIN_TOKEN,
                platformKeyAgreement, null, null, pinHashEnc);
    }
}
