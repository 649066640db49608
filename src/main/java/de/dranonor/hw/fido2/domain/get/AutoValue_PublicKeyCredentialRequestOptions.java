/*
 * Adds Android Parcel support to the request options. writeToParcel writes challenge, timeout,
 * rpId, allowCredentials, userVerification and clientDataHash in that order, and CREATOR reads
 * them back in the same order into a new instance. Each optional scalar is preceded by an int
 * flag, 0 for present and 1 for null, so the reader knows whether to consume a value.
 */
package de.dranonor.hw.fido2.domain.get;

import android.os.Parcel;

import de.dranonor.hw.fido2.domain.PublicKeyCredentialDescriptor;
import de.dranonor.hw.fido2.domain.UserVerificationRequirement;

import java.util.List;

final class AutoValue_PublicKeyCredentialRequestOptions extends $AutoValue_PublicKeyCredentialRequestOptions {
    /**
     * relyingPartyId is passed on as the rpId value, and the superclass rejects a null challenge.
     */
    AutoValue_PublicKeyCredentialRequestOptions(
            final byte[] challenge,
            final Long timeout,
            final String relyingPartyId,
            final List<PublicKeyCredentialDescriptor> allowCredentials,
            final UserVerificationRequirement userVerification,
            final byte[] clientDataHash) {
        super(challenge, timeout, relyingPartyId, allowCredentials, userVerification, clientDataHash);
    }

    public static final Creator<AutoValue_PublicKeyCredentialRequestOptions> CREATOR
            = new Creator<AutoValue_PublicKeyCredentialRequestOptions>() {
        @Override
        public AutoValue_PublicKeyCredentialRequestOptions createFromParcel(final Parcel in) {
            // A flag of 1 yields null without reading further, which keeps the read position
            // aligned with what was written. A userVerification name matching no constant makes
            // Enum.valueOf throw IllegalArgumentException.
            return new AutoValue_PublicKeyCredentialRequestOptions(
                    in.createByteArray(),
                    (in.readInt() == 0) ? in.readLong() : null,
                    (in.readInt() == 0) ? in.readString() : null,
                    in.<List<PublicKeyCredentialDescriptor>>readArrayList(PublicKeyCredentialRequestOptions.class.getClassLoader()),
                    (in.readInt() == 0) ? Enum.valueOf(UserVerificationRequirement.class, in.readString()) : null,
                    (in.readInt() == 0) ? in.createByteArray() : null
            );
        }

        @Override
        public AutoValue_PublicKeyCredentialRequestOptions[] newArray(final int size) {
            return new AutoValue_PublicKeyCredentialRequestOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeByteArray(challenge());
        if (timeout() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeLong(timeout());
        }
        if (rpId() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(rpId());
        }
        // The list has no flag of its own; it is read back with readArrayList using the class
        // loader of PublicKeyCredentialRequestOptions.
        dest.writeList(allowCredentials());
        if (userVerification() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(userVerification().name());
        }
        if (clientDataHash() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeByteArray(clientDataHash());
        }
    }
}
