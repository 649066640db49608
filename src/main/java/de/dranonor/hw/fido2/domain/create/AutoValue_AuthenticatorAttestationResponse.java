/*
 * Immutable value for the authenticator's reply to credential creation: client data JSON,
 * attestation object and authenticator data, all kept as raw bytes.
 * AuthenticatorAttestationResponse.create is what calls this constructor. The constructor requires
 * all three arrays, and equals, hashCode and toString work on their contents. Equality is accepted
 * from any AuthenticatorAttestationResponse with matching bytes, not only this class.
 */
package de.dranonor.hw.fido2.domain.create;

import java.util.Arrays;

final class AutoValue_AuthenticatorAttestationResponse extends AuthenticatorAttestationResponse {

  private final byte[] clientDataJson;

  private final byte[] attestationObject;

  private final byte[] authenticatorData;

  AutoValue_AuthenticatorAttestationResponse(
      byte[] clientDataJson,
      byte[] attestationObject,
      byte[] authenticatorData) {
    // Checking in parameter order means a call with every argument null reports clientDataJson. An
    // empty array passes.
    if (clientDataJson == null) {
      throw new NullPointerException("Null clientDataJson");
    }
    this.clientDataJson = clientDataJson;
    if (attestationObject == null) {
      throw new NullPointerException("Null attestationObject");
    }
    this.attestationObject = attestationObject;
    if (authenticatorData == null) {
      throw new NullPointerException("Null authenticatorData");
    }
    this.authenticatorData = authenticatorData;
  }

  @Override
  public byte[] clientDataJson() {
    return clientDataJson;
  }

  @Override
  public byte[] attestationObject() {
    return attestationObject;
  }

  @Override
  public byte[] authenticatorData() {
    return authenticatorData;
  }

  @Override
  public String toString() {
    // The JSON bytes print as signed decimal numbers, not as text, because Arrays.toString is
    // used.
    return "AuthenticatorAttestationResponse{"
        + "clientDataJson=" + Arrays.toString(clientDataJson) + ", "
        + "attestationObject=" + Arrays.toString(attestationObject) + ", "
        + "authenticatorData=" + Arrays.toString(authenticatorData)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AuthenticatorAttestationResponse) {
      AuthenticatorAttestationResponse that = (AuthenticatorAttestationResponse) o;
      // All three fields are compared with Arrays.equals, so equality depends on byte contents.
      // The other object's arrays are taken from its fields when it is this class and from its
      // accessors otherwise.
      return (Arrays.equals(this.clientDataJson, (that instanceof AutoValue_AuthenticatorAttestationResponse) ? ((AutoValue_AuthenticatorAttestationResponse) that).clientDataJson : that.clientDataJson()))
           && (Arrays.equals(this.attestationObject, (that instanceof AutoValue_AuthenticatorAttestationResponse) ? ((AutoValue_AuthenticatorAttestationResponse) that).attestationObject : that.attestationObject()))
           && (Arrays.equals(this.authenticatorData, (that instanceof AutoValue_AuthenticatorAttestationResponse) ? ((AutoValue_AuthenticatorAttestationResponse) that).authenticatorData : that.authenticatorData()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiply by 1000003 and XOR in each array's content hash, in equals order, so equal
    // responses always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(clientDataJson);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(attestationObject);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(authenticatorData);
    return h$;
  }

}
