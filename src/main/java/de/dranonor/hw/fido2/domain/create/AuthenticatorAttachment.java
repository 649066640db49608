/*
 * Maps WebAuthn attachment strings to constants.
 */
package de.dranonor.hw.fido2.domain.create;

/**
 * WebAuthn authenticator attachment. toString gives the WebAuthn string.
 */
public enum AuthenticatorAttachment {
    PLATFORM("platform"),
    CROSS_PLATFORM("cross-platform");

    private final String attachment;

    AuthenticatorAttachment(String attachment) {
        this.attachment = attachment;
    }

    @Override
    public String toString() {
        return attachment;
    }

    /**
     * Returns null for a missing or unknown value: then no attachment is asked for.
     */
    public static AuthenticatorAttachment fromString(String attachment) {
        for (AuthenticatorAttachment value : values()) {
            // Expects the hyphenated WebAuthn form: "cross-platform" matches, while the constant
            // name CROSS_PLATFORM, which the parceling code reads with valueOf, does not.
            if (value.attachment.equals(attachment)) {
                return value;
            }
        }
        return null;
    }
}
