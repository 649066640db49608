/*
 * Pairs a command byte with parameter bytes that are already encoded, leaving the encoding to the
 * caller.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.rawCommand;

/**
 * A CTAP2 command given as its command byte and its CBOR parameters.
 */
public abstract class RawCtap2Command {
    public abstract byte commandValue();

    public abstract byte[] data();
}
