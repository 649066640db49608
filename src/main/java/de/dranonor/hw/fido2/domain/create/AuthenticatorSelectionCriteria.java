/*
 * Authenticator requirements with a factory that passes its arguments through in the same order.
 */
package de.dranonor.hw.fido2.domain.create;

import android.os.Parcelable;

import de.dranonor.hw.fido2.domain.UserVerificationRequirement;

/**
 * Requirements on the authenticator. authenticatorAttachment may be null, userVerification may not.
 */
abstract public class AuthenticatorSelectionCriteria implements Parcelable {
    abstract public AuthenticatorAttachment authenticatorAttachment();

    abstract public boolean requireResidentKey();

    abstract public UserVerificationRequirement userVerification();

    public static AuthenticatorSelectionCriteria create(final AuthenticatorAttachment authenticatorAttachment,
                                                        final boolean requireResidentKey,
                                                        final UserVerificationRequirement userVerification) {
        // A null attachment is kept and parcels as flag 1. requireResidentKey is a primitive and
        // cannot be null.
        return new AutoValue_AuthenticatorSelectionCriteria(authenticatorAttachment, requireResidentKey, userVerification);
    }
}
