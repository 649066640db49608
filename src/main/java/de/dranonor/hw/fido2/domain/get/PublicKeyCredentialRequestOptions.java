/*
 * Declares the read-only options for requesting an assertion, plus a factory that returns the
 * Parcelable AutoValue_PublicKeyCredentialRequestOptions implementation.
 */
package de.dranonor.hw.fido2.domain.get;

import android.os.Parcelable;

import de.dranonor.hw.fido2.domain.PublicKeyCredentialDescriptor;
import de.dranonor.hw.fido2.domain.UserVerificationRequirement;

import java.util.List;

abstract public class PublicKeyCredentialRequestOptions implements Parcelable {
    abstract public byte[] challenge();

    /**
     * Boxed so it can be null; the parcel marks that case with a flag of 1.
     */
    abstract public Long timeout();

    abstract public String rpId();

    abstract public List<PublicKeyCredentialDescriptor> allowCredentials();

    abstract public UserVerificationRequirement userVerification();

    abstract public byte[] clientDataHash();

    /**
     * Passes the arguments unchanged and in order to the subclass. A null challenge throws
     * NullPointerException, while every other argument may be null.
     */
    public static PublicKeyCredentialRequestOptions create(final byte[] challenge,
                                                           final Long timeout,
                                                           final String rpId,
                                                           final List<PublicKeyCredentialDescriptor> allowCredentials,
                                                           final UserVerificationRequirement userVerification,
                                                           final byte[] clientDataHash) {
        return new AutoValue_PublicKeyCredentialRequestOptions(challenge, timeout, rpId, allowCredentials, userVerification, clientDataHash);
    }
}
