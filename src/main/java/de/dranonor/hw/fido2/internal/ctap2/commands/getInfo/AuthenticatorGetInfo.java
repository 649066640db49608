/*
 * Command value for getInfo; it holds only the command code 0x04, and Ctap2Client builds a new one
 * for each call.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.getInfo;

/**
 * authenticatorGetInfo (0x04), which carries no parameters.
 */
public abstract class AuthenticatorGetInfo {
    public static final byte COMMAND_CODE = 0x04;

    public abstract byte commandValue();

    public static AuthenticatorGetInfo create() {
        return new AutoValue_AuthenticatorGetInfo(COMMAND_CODE);
    }
}
