/*
 * Defines the read-only shape of the options for creating a credential, plus a static factory that
 * builds the Parcelable AutoValue_PublicKeyCredentialCreationOptions subclass, so callers depend
 * only on the abstract accessors.
 */
package de.dranonor.hw.fido2.domain.create;

import android.os.Parcelable;

import de.dranonor.hw.fido2.domain.PublicKeyCredentialDescriptor;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialParameters;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialRpEntity;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialUserEntity;

import java.util.List;

abstract public class PublicKeyCredentialCreationOptions implements Parcelable {
    abstract public PublicKeyCredentialRpEntity rp();

    abstract public PublicKeyCredentialUserEntity user();

    abstract public byte[] challenge();

    abstract public List<PublicKeyCredentialParameters> pubKeyCredParams();

    /**
     * Boxed so it can be null; the subclass's writeToParcel writes a presence flag before it.
     */
    abstract public Long timeout();

    abstract public AuthenticatorSelectionCriteria authenticatorSelection();

    abstract public List<PublicKeyCredentialDescriptor> excludeCredentials();

    abstract public AttestationConveyancePreference attestation();

    /**
     * May be null; the subclass writes a presence flag before these bytes.
     */
    abstract public byte[] clientDataHash();

    /**
     * Passes the arguments in the same order to the subclass constructor. The returned object has
     * the same type that CREATOR rebuilds from a parcel, so create and parcelling yield
     * interchangeable instances.
     */
    public static PublicKeyCredentialCreationOptions create(final PublicKeyCredentialRpEntity rp,
                                                            final PublicKeyCredentialUserEntity user,
                                                            final byte[] challenge,
                                                            final List<PublicKeyCredentialParameters> pubKeyCredParams,
                                                            final Long timeout,
                                                            final AuthenticatorSelectionCriteria authenticatorSelection,
                                                            final List<PublicKeyCredentialDescriptor> excludeCredentials,
                                                            final AttestationConveyancePreference attestation,
                                                            final byte[] clientDataHash) {
        return new AutoValue_PublicKeyCredentialCreationOptions(rp, user, challenge, pubKeyCredParams, timeout, authenticatorSelection, excludeCredentials, attestation, clientDataHash);
    }
}
