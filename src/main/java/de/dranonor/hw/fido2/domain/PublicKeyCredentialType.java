/*
 * Maps WebAuthn credential-type strings to constants; public-key is the only one.
 */
package de.dranonor.hw.fido2.domain;

/**
 * WebAuthn credential types. toString gives the WebAuthn string.
 */
public enum PublicKeyCredentialType {
    PUBLIC_KEY("public-key");

    private final String type;

    PublicKeyCredentialType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

    /**
     * Never returns null: a type this library does not know throws IllegalArgumentException.
     */
    public static PublicKeyCredentialType fromString(String type) {
        for (PublicKeyCredentialType value : values()) {
            // The match is case-sensitive and starts from the constant, so null also reaches the
            // exception, whose message then ends in "null".
            if (value.type.equals(type)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown public key credential type: " + type);
    }
}
