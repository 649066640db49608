/*
 * Maps WebAuthn transport strings to constants and back.
 */
package de.dranonor.hw.fido2.domain;

/**
 * WebAuthn authenticator transports. toString gives the WebAuthn string.
 */
public enum AuthenticatorTransport {
    USB("usb"),
    NFC("nfc"),
    BLE("ble"),
    INTERNAL("internal"),
    HYBRID("hybrid");

    private final String transport;

    AuthenticatorTransport(String transport) {
        this.transport = transport;
    }

    @Override
    public String toString() {
        return transport;
    }

    /**
     * Returns null for a transport this library does not know; WebAuthn clients ignore those.
     */
    public static AuthenticatorTransport fromString(String transport) {
        // Scans all five values in turn. Because the comparison starts from the constant, a null
        // argument also returns null instead of throwing.
        for (AuthenticatorTransport value : values()) {
            // Case-sensitive: "usb" matches USB, but "USB" does not; the constant name is not
            // accepted here.
            if (value.transport.equals(transport)) {
                return value;
            }
        }
        return null;
    }
}
