/*
 * Immutable value holding what a relying party asks for when a new public-key credential is
 * created. It covers the party and user entities, the challenge, the accepted algorithm
 * parameters, an optional timeout, the selection criteria, optional excluded credentials, an
 * attestation preference and an optional client data hash. The constructor rejects null for six
 * required fields, and the accessors return the stored references. equals and hashCode compare
 * byte arrays by content and all other fields with their own equals. The class is abstract, so
 * instances always come from a subclass.
 */
package de.dranonor.hw.fido2.domain.create;

import de.dranonor.hw.fido2.domain.PublicKeyCredentialDescriptor;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialParameters;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialRpEntity;
import de.dranonor.hw.fido2.domain.PublicKeyCredentialUserEntity;

import java.util.Arrays;
import java.util.List;

abstract class $AutoValue_PublicKeyCredentialCreationOptions extends PublicKeyCredentialCreationOptions {

  private final PublicKeyCredentialRpEntity rp;

  private final PublicKeyCredentialUserEntity user;

  /**
   * The challenge array is stored and returned as the same reference. equals, hashCode and
   * toString read its contents at call time, so changing the array after construction changes
   * their results.
   */
  private final byte[] challenge;

  private final List<PublicKeyCredentialParameters> pubKeyCredParams;

  /**
   * Boxed so that an absent timeout can be null, which equals and hashCode treat as a distinct
   * value.
   */
  private final Long timeout;

  private final AuthenticatorSelectionCriteria authenticatorSelection;

  private final List<PublicKeyCredentialDescriptor> excludeCredentials;

  private final AttestationConveyancePreference attestation;

  private final byte[] clientDataHash;

  $AutoValue_PublicKeyCredentialCreationOptions(
      PublicKeyCredentialRpEntity rp,
      PublicKeyCredentialUserEntity user,
      byte[] challenge,
      List<PublicKeyCredentialParameters> pubKeyCredParams,
      Long timeout,
      AuthenticatorSelectionCriteria authenticatorSelection,
      List<PublicKeyCredentialDescriptor> excludeCredentials,
      AttestationConveyancePreference attestation,
      byte[] clientDataHash) {
    // Required fields are checked in declaration order, so when both rp and user are null the
    // message names rp. timeout, excludeCredentials and clientDataHash may be null.
    if (rp == null) {
      throw new NullPointerException("Null rp");
    }
    this.rp = rp;
    if (user == null) {
      throw new NullPointerException("Null user");
    }
    this.user = user;
    if (challenge == null) {
      throw new NullPointerException("Null challenge");
    }
    this.challenge = challenge;
    if (pubKeyCredParams == null) {
      throw new NullPointerException("Null pubKeyCredParams");
    }
    this.pubKeyCredParams = pubKeyCredParams;
    this.timeout = timeout;
    if (authenticatorSelection == null) {
      throw new NullPointerException("Null authenticatorSelection");
    }
    this.authenticatorSelection = authenticatorSelection;
    this.excludeCredentials = excludeCredentials;
    if (attestation == null) {
      throw new NullPointerException("Null attestation");
    }
    this.attestation = attestation;
    this.clientDataHash = clientDataHash;
  }

  @Override
  public PublicKeyCredentialRpEntity rp() {
    return rp;
  }

  @Override
  public PublicKeyCredentialUserEntity user() {
    return user;
  }

  @Override
  public byte[] challenge() {
    return challenge;
  }

  @Override
  public List<PublicKeyCredentialParameters> pubKeyCredParams() {
    return pubKeyCredParams;
  }

  @Override
  public Long timeout() {
    return timeout;
  }

  @Override
  public AuthenticatorSelectionCriteria authenticatorSelection() {
    return authenticatorSelection;
  }

  @Override
  public List<PublicKeyCredentialDescriptor> excludeCredentials() {
    return excludeCredentials;
  }

  @Override
  public AttestationConveyancePreference attestation() {
    return attestation;
  }

  @Override
  public byte[] clientDataHash() {
    return clientDataHash;
  }

  @Override
  public String toString() {
    // Byte arrays go through Arrays.toString so their contents print, for example [1, 2, 3], and a
    // null clientDataHash prints as null.
    return "PublicKeyCredentialCreationOptions{"
        + "rp=" + rp + ", "
        + "user=" + user + ", "
        + "challenge=" + Arrays.toString(challenge) + ", "
        + "pubKeyCredParams=" + pubKeyCredParams + ", "
        + "timeout=" + timeout + ", "
        + "authenticatorSelection=" + authenticatorSelection + ", "
        + "excludeCredentials=" + excludeCredentials + ", "
        + "attestation=" + attestation + ", "
        + "clientDataHash=" + Arrays.toString(clientDataHash)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PublicKeyCredentialCreationOptions) {
      PublicKeyCredentialCreationOptions that = (PublicKeyCredentialCreationOptions) o;
      // Array fields are read directly when the other object is this same class and through the
      // accessors otherwise. Arrays.equals compares contents and treats two null clientDataHash
      // arrays as equal. The nullable timeout and excludeCredentials match when both are null or
      // when they are equal.
      return (this.rp.equals(that.rp()))
           && (this.user.equals(that.user()))
           && (Arrays.equals(this.challenge, (that instanceof $AutoValue_PublicKeyCredentialCreationOptions) ? (($AutoValue_PublicKeyCredentialCreationOptions) that).challenge : that.challenge()))
           && (this.pubKeyCredParams.equals(that.pubKeyCredParams()))
           && ((this.timeout == null) ? (that.timeout() == null) : this.timeout.equals(that.timeout()))
           && (this.authenticatorSelection.equals(that.authenticatorSelection()))
           && ((this.excludeCredentials == null) ? (that.excludeCredentials() == null) : this.excludeCredentials.equals(that.excludeCredentials()))
           && (this.attestation.equals(that.attestation()))
           && (Arrays.equals(this.clientDataHash, (that instanceof $AutoValue_PublicKeyCredentialCreationOptions) ? (($AutoValue_PublicKeyCredentialCreationOptions) that).clientDataHash : that.clientDataHash()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The same multiply-by-1000003-then-XOR chain runs over all nine fields in the order equals
    // checks them. A null timeout or excludeCredentials contributes 0, and Arrays.hashCode also
    // returns 0 for a null clientDataHash. This keeps equal objects at equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= rp.hashCode();
    h$ *= 1000003;
    h$ ^= user.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(challenge);
    h$ *= 1000003;
    h$ ^= pubKeyCredParams.hashCode();
    h$ *= 1000003;
    h$ ^= (timeout == null) ? 0 : this.timeout.hashCode();
    h$ *= 1000003;
    h$ ^= authenticatorSelection.hashCode();
    h$ *= 1000003;
    h$ ^= (excludeCredentials == null) ? 0 : this.excludeCredentials.hashCode();
    h$ *= 1000003;
    h$ ^= attestation.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(clientDataHash);
    return h$;
  }

}
