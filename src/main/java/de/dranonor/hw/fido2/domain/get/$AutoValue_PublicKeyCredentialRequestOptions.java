/*
 * Holds the values of a credential request as immutable fields and gives them value semantics.
 * equals and hashCode compare byte arrays by content and other fields by equals, and toString
 * prints array contents. Parcel support is added by the
 * AutoValue_PublicKeyCredentialRequestOptions subclass, which reads the values back through these
 * accessors when writing.
 */
package de.dranonor.hw.fido2.domain.get;

import de.dranonor.hw.fido2.domain.PublicKeyCredentialDescriptor;
import de.dranonor.hw.fido2.domain.UserVerificationRequirement;

import java.util.Arrays;
import java.util.List;

abstract class $AutoValue_PublicKeyCredentialRequestOptions extends PublicKeyCredentialRequestOptions {

    private final byte[] challenge;
    private final Long timeout;
    private final String rpId;
    private final List<PublicKeyCredentialDescriptor> allowCredentials;
    private final UserVerificationRequirement userVerification;
    private final byte[] clientDataHash;

    /**
     * Only challenge is rejected when null. timeout, rpId, allowCredentials, userVerification and
     * clientDataHash may be null and are handled null-safely below. Arrays and the list are stored
     * as passed, without copying, so later changes by the caller show through the accessors and
     * alter equals and hashCode.
     */
    $AutoValue_PublicKeyCredentialRequestOptions(
            byte[] challenge,
            Long timeout,
            String rpId,
            List<PublicKeyCredentialDescriptor> allowCredentials,
            UserVerificationRequirement userVerification,
            byte[] clientDataHash) {
        if (challenge == null) {
            throw new NullPointerException("Null challenge");
        }
        this.challenge = challenge;
        this.timeout = timeout;
        this.rpId = rpId;
        this.allowCredentials = allowCredentials;
        this.userVerification = userVerification;
        this.clientDataHash = clientDataHash;
    }

    @Override
    public byte[] challenge() {
        return challenge;
    }

    @Override
    public Long timeout() {
        return timeout;
    }

    @Override
    public String rpId() {
        return rpId;
    }

    @Override
    public List<PublicKeyCredentialDescriptor> allowCredentials() {
        return allowCredentials;
    }

    @Override
    public UserVerificationRequirement userVerification() {
        return userVerification;
    }

    @Override
    public byte[] clientDataHash() {
        return clientDataHash;
    }

    @Override
    public String toString() {
        return "PublicKeyCredentialRequestOptions{"
                + "challenge=" + Arrays.toString(challenge) + ", "
                + "timeout=" + timeout + ", "
                + "rpId=" + rpId + ", "
                + "allowCredentials=" + allowCredentials + ", "
                + "userVerification=" + userVerification + ", "
                + "clientDataHash=" + Arrays.toString(clientDataHash)
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any PublicKeyCredentialRequestOptions can be equal, not just this class. For an instance
        // of this class the arrays are read straight from its fields; otherwise they are read
        // through its accessors.
        if (o instanceof PublicKeyCredentialRequestOptions) {
            PublicKeyCredentialRequestOptions that = (PublicKeyCredentialRequestOptions) o;
            return Arrays.equals(this.challenge, (that instanceof $AutoValue_PublicKeyCredentialRequestOptions) ? ((($AutoValue_PublicKeyCredentialRequestOptions) that).challenge) : that.challenge())
                    && (this.timeout == null ? (that.timeout() == null) : this.timeout.equals(that.timeout()))
                    && (this.rpId == null ? (that.rpId() == null) : this.rpId.equals(that.rpId()))
                    && (this.allowCredentials == null ? (that.allowCredentials() == null) : this.allowCredentials.equals(that.allowCredentials()))
                    && (this.userVerification == null ? (that.userVerification() == null) : this.userVerification.equals(that.userVerification()))
                    && Arrays.equals(this.clientDataHash, (that instanceof $AutoValue_PublicKeyCredentialRequestOptions) ? ((($AutoValue_PublicKeyCredentialRequestOptions) that).clientDataHash) : that.clientDataHash());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then
        // XORs in the field's hash, with null counting as 0. For an empty challenge the first step
        // gives 1000003 XOR 1 = 1000002, since Arrays.hashCode of an empty array is 1. The result
        // is content-based like equals, so equal objects hash alike.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(challenge);
        h$ *= 1000003;
        h$ ^= (timeout == null) ? 0 : timeout.hashCode();
        h$ *= 1000003;
        h$ ^= (rpId == null) ? 0 : rpId.hashCode();
        h$ *= 1000003;
        h$ ^= (allowCredentials == null) ? 0 : allowCredentials.hashCode();
        h$ *= 1000003;
        h$ ^= (userVerification == null) ? 0 : userVerification.hashCode();
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(clientDataHash);
        return h$;
    }

}
