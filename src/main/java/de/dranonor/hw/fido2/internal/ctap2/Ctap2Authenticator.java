/*
 * Contract between Ctap2Client and a connected key: one method per CTAP2 command, each taking a
 * prepared command value and returning its parsed response. Each call is one request and one
 * answer, so Ctap2Client builds multi-step exchanges such as the PIN protocol out of several calls
 * made in sequence.
 */
package de.dranonor.hw.fido2.internal.ctap2;

import de.dranonor.hw.fido2.internal.ctap2.commands.clientPin.AuthenticatorClientPin;
import de.dranonor.hw.fido2.internal.ctap2.commands.clientPin.AuthenticatorClientPinResponse;
import de.dranonor.hw.fido2.internal.ctap2.commands.getAssertion.AuthenticatorGetAssertion;
import de.dranonor.hw.fido2.internal.ctap2.commands.getAssertion.AuthenticatorGetAssertionResponse;
import de.dranonor.hw.fido2.internal.ctap2.commands.getInfo.AuthenticatorGetInfo;
import de.dranonor.hw.fido2.internal.ctap2.commands.getInfo.AuthenticatorGetInfoResponse;
import de.dranonor.hw.fido2.internal.ctap2.commands.makeCredential.AuthenticatorMakeCredential;
import de.dranonor.hw.fido2.internal.ctap2.commands.makeCredential.AuthenticatorMakeCredentialResponse;
import de.dranonor.hw.internal.transport.SecurityKeyInfo;

import java.io.IOException;

/**
 * A connected security key and its link (USB or NFC). Each method sends one CTAP2 command and
 * returns the authenticator's answer; an error status is thrown as {@link Ctap2Exception}, a lost
 * link as a plain IOException.
 */
public interface Ctap2Authenticator {
    SecurityKeyInfo.TransportType transportType();

    boolean isConnected();

    AuthenticatorGetInfoResponse getInfo(AuthenticatorGetInfo command) throws IOException;

    AuthenticatorClientPinResponse clientPin(AuthenticatorClientPin command) throws IOException;

    /**
     * Carries pinAuth and pinProtocol inside the command, so the PIN token exchange must already
     * be finished when this is called.
     */
    AuthenticatorMakeCredentialResponse makeCredential(AuthenticatorMakeCredential command) throws IOException;

    AuthenticatorGetAssertionResponse getAssertion(AuthenticatorGetAssertion command) throws IOException;
}
