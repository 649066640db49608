/*
 * Immutable value combining the results of a credential creation: the parsed attestation object,
 * the raw client data JSON and the attestation preference the creation asked for. All three are
 * required at construction. equals and hashCode mix object equality for the attestation object and
 * the preference with content comparison for the JSON bytes. toString prints the nested
 * attestation object through its own toString and the JSON as a byte list.
 */
package de.dranonor.hw.fido2.domain.create;

import java.util.Arrays;

final class AutoValue_CredentialCreationData extends CredentialCreationData {

  private final AttestationObject attestationObjectResult;

  private final byte[] clientDataJSONResult;

  private final AttestationConveyancePreference attestationConveyancePreferenceOption;

  AutoValue_CredentialCreationData(
      AttestationObject attestationObjectResult,
      byte[] clientDataJSONResult,
      AttestationConveyancePreference attestationConveyancePreferenceOption) {
    // Fields are validated in order, and each check comes before its assignment. A failure
    // therefore throws before later fields are looked at, and the partly built object is never
    // returned.
    if (attestationObjectResult == null) {
      throw new NullPointerException("Null attestationObjectResult");
    }
    this.attestationObjectResult = attestationObjectResult;
    if (clientDataJSONResult == null) {
      throw new NullPointerException("Null clientDataJSONResult");
    }
    this.clientDataJSONResult = clientDataJSONResult;
    if (attestationConveyancePreferenceOption == null) {
      throw new NullPointerException("Null attestationConveyancePreferenceOption");
    }
    this.attestationConveyancePreferenceOption = attestationConveyancePreferenceOption;
  }

  @Override
  public AttestationObject attestationObjectResult() {
    return attestationObjectResult;
  }

  @Override
  public byte[] clientDataJSONResult() {
    return clientDataJSONResult;
  }

  @Override
  public AttestationConveyancePreference attestationConveyancePreferenceOption() {
    return attestationConveyancePreferenceOption;
  }

  @Override
  public String toString() {
    // attestationObjectResult expands through its own toString. clientDataJSONResult prints as
    // signed decimal bytes, for example [123, 34, ...].
    return "CredentialCreationData{"
        + "attestationObjectResult=" + attestationObjectResult + ", "
        + "clientDataJSONResult=" + Arrays.toString(clientDataJSONResult) + ", "
        + "attestationConveyancePreferenceOption=" + attestationConveyancePreferenceOption
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CredentialCreationData) {
      CredentialCreationData that = (CredentialCreationData) o;
      // The attestation object is compared with its equals, which compares its arrays by content.
      // The client data is compared byte by byte. The preference is compared with equals.
      return (this.attestationObjectResult.equals(that.attestationObjectResult()))
           && (Arrays.equals(this.clientDataJSONResult, (that instanceof AutoValue_CredentialCreationData) ? ((AutoValue_CredentialCreationData) that).clientDataJSONResult : that.clientDataJSONResult()))
           && (this.attestationConveyancePreferenceOption.equals(that.attestationConveyancePreferenceOption()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field's hash is folded in by multiplying by 1000003 and XORing, in equals order. The
    // nested attestation object contributes its own content-based hash, so equal creation data
    // always hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= attestationObjectResult.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(clientDataJSONResult);
    h$ *= 1000003;
    h$ ^= attestationConveyancePreferenceOption.hashCode();
    return h$;
  }

}
