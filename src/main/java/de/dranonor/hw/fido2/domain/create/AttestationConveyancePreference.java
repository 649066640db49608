/*
 * Maps WebAuthn attestation-preference strings to constants.
 */
package de.dranonor.hw.fido2.domain.create;

/**
 * WebAuthn attestation conveyance preference. toString gives the WebAuthn string.
 */
public enum AttestationConveyancePreference {
    NONE("none"),
    INDIRECT("indirect"),
    DIRECT("direct"),
    ENTERPRISE("enterprise");

    private final String preference;

    AttestationConveyancePreference(String preference) {
        this.preference = preference;
    }

    @Override
    public String toString() {
        return preference;
    }

    /**
     * Never returns null: a missing or unknown value is NONE, the WebAuthn default.
     */
    public static AttestationConveyancePreference fromString(String preference) {
        for (AttestationConveyancePreference value : values()) {
            // Case-sensitive and never throws: "direct" gives DIRECT, while "Direct" or null falls
            // through to NONE, so no attestation is asked for.
            if (value.preference.equals(preference)) {
                return value;
            }
        }
        return NONE;
    }
}
