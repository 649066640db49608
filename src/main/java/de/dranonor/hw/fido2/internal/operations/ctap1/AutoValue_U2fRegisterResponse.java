/*
 * Holds the public key, key handle, attestation certificate and signature of a U2F registration
 * response as a value type. The constructor rejects null for each of the four, and the accessors
 * return the stored arrays. Equality and hashing use array contents, not identity.
 */
package de.dranonor.hw.fido2.internal.operations.ctap1;

import java.util.Arrays;

final class AutoValue_U2fRegisterResponse extends U2fRegisterResponse {

  AutoValue_U2fRegisterResponse(
      byte[] publicKey,
      byte[] keyHandle,
      byte[] attestationCertificate,
      byte[] signature) {
    // Each check runs before its field is assigned, so a null argument throws NullPointerException
    // naming that component, and no instance is built.
    if (publicKey == null) {
      throw new NullPointerException("Null publicKey");
    }
    this.publicKey = publicKey;
    if (keyHandle == null) {
      throw new NullPointerException("Null keyHandle");
    }
    this.keyHandle = keyHandle;
    if (attestationCertificate == null) {
      throw new NullPointerException("Null attestationCertificate");
    }
    this.attestationCertificate = attestationCertificate;
    if (signature == null) {
      throw new NullPointerException("Null signature");
    }
    this.signature = signature;
  }

  private final byte[] publicKey;

  @Override
  byte[] publicKey() {
    // Returns the stored array itself, so writing into it changes this object's equality and hash.
    return publicKey;
  }

  private final byte[] keyHandle;

  @Override
  byte[] keyHandle() {
    return keyHandle;
  }

  private final byte[] attestationCertificate;

  @Override
  byte[] attestationCertificate() {
    return attestationCertificate;
  }

  private final byte[] signature;

  @Override
  byte[] signature() {
    return signature;
  }

  @Override
  public String toString() {
    return "U2fRegisterResponse{"
        + "publicKey=" + Arrays.toString(publicKey) + ", "
        + "keyHandle=" + Arrays.toString(keyHandle) + ", "
        + "attestationCertificate=" + Arrays.toString(attestationCertificate) + ", "
        + "signature=" + Arrays.toString(signature)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any U2fRegisterResponse. For another implementation the components are read through
    // accessors. Each pair is compared by content with Arrays.equals.
    if (o instanceof U2fRegisterResponse) {
      U2fRegisterResponse that = (U2fRegisterResponse) o;
      return (Arrays.equals(this.publicKey, ((that instanceof AutoValue_U2fRegisterResponse) ? ((AutoValue_U2fRegisterResponse) that).publicKey : that.publicKey())))
          && (Arrays.equals(this.keyHandle, ((that instanceof AutoValue_U2fRegisterResponse) ? ((AutoValue_U2fRegisterResponse) that).keyHandle : that.keyHandle())))
          && (Arrays.equals(this.attestationCertificate, ((that instanceof AutoValue_U2fRegisterResponse) ? ((AutoValue_U2fRegisterResponse) that).attestationCertificate : that.attestationCertificate())))
          && (Arrays.equals(this.signature, ((that instanceof AutoValue_U2fRegisterResponse) ? ((AutoValue_U2fRegisterResponse) that).signature : that.signature())));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starting from 1, for each array in order this multiplies by 1000003 and then XORs in its
    // content hash, so equal contents give equal hashes. Int overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(publicKey);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(keyHandle);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(attestationCertificate);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(signature);
    return h$;
  }

}
