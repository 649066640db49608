/*
 * Immutable sign payload of three required byte arrays: keyHandle, signatureData and clientData.
 * Every array is treated by its contents: toString lists the bytes, equals compares them element
 * by element, and hashCode hashes them, so equal bytes mean equal objects regardless of which
 * array instances hold them.
 */
package de.dranonor.hw.fido.internal.jsapi;

import java.util.Arrays;

final class AutoValue_U2fResponse_SignResponseData extends U2fResponse.SignResponseData {

  private final byte[] keyHandle;
  private final byte[] signatureData;
  private final byte[] clientData;

  /**
   * A null array throws at once with its field name, checked keyHandle, then signatureData, then
   * clientData; the arrays are kept as the references passed in.
   */
  AutoValue_U2fResponse_SignResponseData(
      byte[] keyHandle,
      byte[] signatureData,
      byte[] clientData) {
    if (keyHandle == null) {
      throw new NullPointerException("Null keyHandle");
    }
    this.keyHandle = keyHandle;
    if (signatureData == null) {
      throw new NullPointerException("Null signatureData");
    }
    this.signatureData = signatureData;
    if (clientData == null) {
      throw new NullPointerException("Null clientData");
    }
    this.clientData = clientData;
  }

  @Override
  public byte[] keyHandle() {
    return keyHandle;
  }

  @Override
  public byte[] signatureData() {
    return signatureData;
  }

  @Override
  public byte[] clientData() {
    return clientData;
  }

  @Override
  public String toString() {
    // Each array prints via Arrays.toString, so a two-byte keyHandle of 5 and 6 shows as
    // keyHandle=[5, 6].
    return "SignResponseData{"
        + "keyHandle=" + Arrays.toString(keyHandle) + ", "
        + "signatureData=" + Arrays.toString(signatureData) + ", "
        + "clientData=" + Arrays.toString(clientData)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SignResponseData; for the same concrete class the fields are read directly,
    // otherwise through the accessors, and Arrays.equals makes two arrays equal only when they
    // have the same length and the same bytes at each index.
    if (o instanceof U2fResponse.SignResponseData) {
      U2fResponse.SignResponseData that = (U2fResponse.SignResponseData) o;
      return (Arrays.equals(this.keyHandle, (that instanceof AutoValue_U2fResponse_SignResponseData) ? ((AutoValue_U2fResponse_SignResponseData) that).keyHandle : that.keyHandle()))
           && (Arrays.equals(this.signatureData, (that instanceof AutoValue_U2fResponse_SignResponseData) ? ((AutoValue_U2fResponse_SignResponseData) that).signatureData : that.signatureData()))
           && (Arrays.equals(this.clientData, (that instanceof AutoValue_U2fResponse_SignResponseData) ? ((AutoValue_U2fResponse_SignResponseData) that).clientData : that.clientData()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // All three arrays are hashed by content with Arrays.hashCode, in the same order as equals, so
    // instances that compare equal always share a hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(keyHandle);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(signatureData);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(clientData);
    return h$;
  }

}
