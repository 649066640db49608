/*
 * Immutable value for attested credential data: aaguid, credential id and credential public key,
 * each held as raw bytes. All three must be non-null. equals and hashCode use array contents
 * rather than identity, and toString prints every byte. Because the arrays are kept and returned
 * as given, later changes to them are reflected in equality and hashing.
 */
package de.dranonor.hw.fido2.domain.create;

import java.util.Arrays;

final class AutoValue_AttestedCredentialData extends AttestedCredentialData {

  private final byte[] aaguid;

  private final byte[] credentialId;

  private final byte[] credentialPublicKey;

  AutoValue_AttestedCredentialData(
      byte[] aaguid,
      byte[] credentialId,
      byte[] credentialPublicKey) {
    // Each array is checked before it is assigned, in parameter order. An empty array is accepted;
    // only null is rejected.
    if (aaguid == null) {
      throw new NullPointerException("Null aaguid");
    }
    this.aaguid = aaguid;
    if (credentialId == null) {
      throw new NullPointerException("Null credentialId");
    }
    this.credentialId = credentialId;
    if (credentialPublicKey == null) {
      throw new NullPointerException("Null credentialPublicKey");
    }
    this.credentialPublicKey = credentialPublicKey;
  }

  @Override
  public byte[] aaguid() {
    return aaguid;
  }

  @Override
  public byte[] credentialId() {
    return credentialId;
  }

  @Override
  public byte[] credentialPublicKey() {
    return credentialPublicKey;
  }

  @Override
  public String toString() {
    // Arrays.toString prints each byte as a signed decimal, so a byte 0xFF appears as -1.
    return "AttestedCredentialData{"
        + "aaguid=" + Arrays.toString(aaguid) + ", "
        + "credentialId=" + Arrays.toString(credentialId) + ", "
        + "credentialPublicKey=" + Arrays.toString(credentialPublicKey)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AttestedCredentialData) {
      AttestedCredentialData that = (AttestedCredentialData) o;
      // Same-class instances are compared through their fields directly, and other
      // AttestedCredentialData implementations through their accessors. All three comparisons are
      // by content.
      return (Arrays.equals(this.aaguid, (that instanceof AutoValue_AttestedCredentialData) ? ((AutoValue_AttestedCredentialData) that).aaguid : that.aaguid()))
           && (Arrays.equals(this.credentialId, (that instanceof AutoValue_AttestedCredentialData) ? ((AutoValue_AttestedCredentialData) that).credentialId : that.credentialId()))
           && (Arrays.equals(this.credentialPublicKey, (that instanceof AutoValue_AttestedCredentialData) ? ((AutoValue_AttestedCredentialData) that).credentialPublicKey : that.credentialPublicKey()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiply-and-XOR chain over the content hashes of the three arrays, in the same order as
    // equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(aaguid);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(credentialId);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(credentialPublicKey);
    return h$;
  }

}
