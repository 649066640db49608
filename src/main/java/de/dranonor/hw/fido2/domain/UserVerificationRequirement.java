/*
 * Maps WebAuthn user-verification strings to constants.
 */
package de.dranonor.hw.fido2.domain;

/**
 * WebAuthn user verification requirement. toString gives the WebAuthn string.
 */
public enum UserVerificationRequirement {
    REQUIRED("required"),
    PREFERRED("preferred"),
    DISCOURAGED("discouraged");

    private final String requirement;

    UserVerificationRequirement(String requirement) {
        this.requirement = requirement;
    }

    @Override
    public String toString() {
        return requirement;
    }

    /**
     * Never returns null: a missing or unknown value is PREFERRED, the WebAuthn default.
     */
    public static UserVerificationRequirement fromString(String requirement) {
        for (UserVerificationRequirement value : values()) {
            // Case-sensitive: "required" gives REQUIRED, but "Required" or null falls through to
            // PREFERRED, so a misspelt value silently lowers the requirement.
            if (value.requirement.equals(requirement)) {
                return value;
            }
        }
        return PREFERRED;
    }
}
