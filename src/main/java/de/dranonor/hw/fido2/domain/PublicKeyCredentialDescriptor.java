/*
 * Factory for the parcelable credential descriptor; create passes its arguments to the
 * implementation in the same order.
 */
package de.dranonor.hw.fido2.domain;

import android.os.Parcelable;

import java.util.List;

/**
 * Names one credential (exclude or allow list). type and id are required; transports may be null.
 */
abstract public class PublicKeyCredentialDescriptor implements Parcelable {
    abstract public PublicKeyCredentialType type();

    abstract public byte[] id();

    abstract public List<AuthenticatorTransport> transports();

    public static PublicKeyCredentialDescriptor create(final PublicKeyCredentialType type,
                                                       final byte[] id,
                                                       final List<AuthenticatorTransport> transports) {
        // Null transports are kept and parcel as the null flag, which is distinct from an empty
        // list.
        return new AutoValue_PublicKeyCredentialDescriptor(type, id, transports);
    }
}
