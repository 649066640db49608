/*
 * Carries the options for creating a credential across Android Parcel boundaries. writeToParcel
 * flattens the nine values in a fixed order, and CREATOR.createFromParcel reads them back in that
 * same order to rebuild an instance through the constructor, which hands every value to its
 * superclass. Reads and writes share no state beyond the parcel's read position. Reordering,
 * adding or removing a field on one side without the other therefore shifts every later value.
 */
package de.dranonor.hw.fido2.domain.create;

import android.os.Parcel;

import de.dranonor.hw.fido2.domain.PublicKeyCredentialDescriptor;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialParameters;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialRpEntity;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialUserEntity;

import java.util.List;

final class AutoValue_PublicKeyCredentialCreationOptions extends $AutoValue_PublicKeyCredentialCreationOptions {
    AutoValue_PublicKeyCredentialCreationOptions(
            final PublicKeyCredentialRpEntity rp,
            final PublicKeyCredentialUserEntity user,
            final byte[] challenge,
            final List<PublicKeyCredentialParameters> pubKeyCredParams,
            final Long timeout,
            final AuthenticatorSelectionCriteria authenticatorSelection,
            final List<PublicKeyCredentialDescriptor> excludeCredentials,
            final AttestationConveyancePreference attestation,
            final byte[] clientDataHash) {
        super(rp, user, challenge, pubKeyCredParams, timeout, authenticatorSelection, excludeCredentials, attestation, clientDataHash);
    }

    public static final Creator<AutoValue_PublicKeyCredentialCreationOptions> CREATOR
            = new Creator<AutoValue_PublicKeyCredentialCreationOptions>() {
        @Override
        public AutoValue_PublicKeyCredentialCreationOptions createFromParcel(Parcel in) {
            // Each read consumes the parcel in the sequence writeToParcel produced. Nested
            // parcelables and lists are resolved with the class loader of
            // PublicKeyCredentialCreationOptions so their concrete classes can be found.
            return new AutoValue_PublicKeyCredentialCreationOptions(
                    in.<PublicKeyCredentialRpEntity>readParcelable(PublicKeyCredentialCreationOptions.class.getClassLoader()),
                    in.<PublicKeyCredentialUserEntity>readParcelable(PublicKeyCredentialCreationOptions.class.getClassLoader()),
                    in.createByteArray(),
                    in.<List<PublicKeyCredentialParameters>>readArrayList(PublicKeyCredentialCreationOptions.class.getClassLoader()),
                    (in.readInt() == 0) ? in.readLong() : null,
                    in.<AuthenticatorSelectionCriteria>readParcelable(PublicKeyCredentialCreationOptions.class.getClassLoader()),
                    in.<List<PublicKeyCredentialDescriptor>>readArrayList(PublicKeyCredentialCreationOptions.class.getClassLoader()),
                    Enum.valueOf(AttestationConveyancePreference.class, in.readString()),
                    (in.readInt() == 0) ? in.createByteArray() : null
            );
        }

        @Override
        public AutoValue_PublicKeyCredentialCreationOptions[] newArray(int size) {
            return new AutoValue_PublicKeyCredentialCreationOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(rp(), flags);
        dest.writeParcelable(user(), flags);
        dest.writeByteArray(challenge());
        dest.writeList(pubKeyCredParams());
        // An int flag comes before each optional value: 0 means a value follows and 1 means null.
        // For a timeout of 30000 the parcel gets 0 and then the long 30000. For null it gets only
        // 1, and the reader returns null without reading a long.
        if (timeout() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeLong(timeout());
        }
        dest.writeParcelable(authenticatorSelection(), flags);
        dest.writeList(excludeCredentials());
        // Attestation is stored as its constant name with no presence flag. The reader turns it
        // back with Enum.valueOf, which throws IllegalArgumentException if the name matches no
        // constant.
        dest.writeString(attestation().name());
        if (clientDataHash() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeByteArray(clientDataHash());
        }
    }
}
