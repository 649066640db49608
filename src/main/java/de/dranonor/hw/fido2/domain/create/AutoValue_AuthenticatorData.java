/*
 * Immutable value for decoded authenticator data: the relying-party id hash, a flags byte, a
 * signature counter, optional attested credential data and optional extension bytes. Only rpIdHash
 * is required. equals and hashCode treat the two arrays by content and the nested credential data
 * through its own equals and hashCode.
 */
package de.dranonor.hw.fido2.domain.create;

import java.util.Arrays;

final class AutoValue_AuthenticatorData extends AuthenticatorData {

  private final byte[] rpIdHash;

  private final byte flags;

  /**
   * Held as a signed int, so a counter value above 2147483647 in the source data would read as
   * negative here.
   */
  private final int sigCounter;

  private final AttestedCredentialData attestedCredentialData;

  private final byte[] extensions;

  AutoValue_AuthenticatorData(
      byte[] rpIdHash,
      byte flags,
      int sigCounter,
      AttestedCredentialData attestedCredentialData,
      byte[] extensions) {
    // rpIdHash is the only reference that must be non-null. attestedCredentialData and extensions
    // may be null, and flags and sigCounter are primitives stored as given.
    if (rpIdHash == null) {
      throw new NullPointerException("Null rpIdHash");
    }
    this.rpIdHash = rpIdHash;
    this.flags = flags;
    this.sigCounter = sigCounter;
    this.attestedCredentialData = attestedCredentialData;
    this.extensions = extensions;
  }

  @Override
  public byte[] rpIdHash() {
    return rpIdHash;
  }

  @Override
  public byte flags() {
    return flags;
  }

  @Override
  public int sigCounter() {
    return sigCounter;
  }

  @Override
  public AttestedCredentialData attestedCredentialData() {
    return attestedCredentialData;
  }

  @Override
  public byte[] extensions() {
    return extensions;
  }

  @Override
  public String toString() {
    return "AuthenticatorData{"
        + "rpIdHash=" + Arrays.toString(rpIdHash) + ", "
        + "flags=" + flags + ", "
        + "sigCounter=" + sigCounter + ", "
        + "attestedCredentialData=" + attestedCredentialData + ", "
        + "extensions=" + Arrays.toString(extensions)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AuthenticatorData) {
      AuthenticatorData that = (AuthenticatorData) o;
      // Primitives compare with ==. A null attestedCredentialData matches only a null one.
      // Arrays.equals treats two null extensions arrays as equal and a null array as unequal to an
      // empty one.
      return (Arrays.equals(this.rpIdHash, (that instanceof AutoValue_AuthenticatorData) ? ((AutoValue_AuthenticatorData) that).rpIdHash : that.rpIdHash()))
           && (this.flags == that.flags())
           && (this.sigCounter == that.sigCounter())
           && ((this.attestedCredentialData == null) ? (that.attestedCredentialData() == null) : this.attestedCredentialData.equals(that.attestedCredentialData()))
           && (Arrays.equals(this.extensions, (that instanceof AutoValue_AuthenticatorData) ? ((AutoValue_AuthenticatorData) that).extensions : that.extensions()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(rpIdHash);
    h$ *= 1000003;
    // The byte is sign-extended before the XOR, so flags 0x41 adds 65, while (byte)0xC5 becomes
    // -59 and also flips the upper 24 bits.
    h$ ^= flags;
    h$ *= 1000003;
    h$ ^= sigCounter;
    h$ *= 1000003;
    // Arrays.hashCode on a null extensions array returns 0, the same contribution as a null
    // attestedCredentialData here.
    h$ ^= (attestedCredentialData == null) ? 0 : this.attestedCredentialData.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(extensions);
    return h$;
  }

}
