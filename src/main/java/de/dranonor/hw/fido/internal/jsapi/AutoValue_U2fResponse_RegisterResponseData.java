/*
 * Immutable registration payload holding a version string and two byte arrays, registrationData
 * and clientData, all three required. The arrays are handled by content through java.util.Arrays
 * in toString, equals and hashCode, so two instances built from different arrays with the same
 * bytes are equal and hash alike.
 */
package de.dranonor.hw.fido.internal.jsapi;

import java.util.Arrays;

final class AutoValue_U2fResponse_RegisterResponseData extends U2fResponse.RegisterResponseData {

  private final String version;
  private final byte[] registrationData;
  private final byte[] clientData;

  /**
   * Each argument is null-checked in order, version first, and the arrays are stored as the
   * references passed in.
   */
  AutoValue_U2fResponse_RegisterResponseData(
      String version,
      byte[] registrationData,
      byte[] clientData) {
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
    if (registrationData == null) {
      throw new NullPointerException("Null registrationData");
    }
    this.registrationData = registrationData;
    if (clientData == null) {
      throw new NullPointerException("Null clientData");
    }
    this.clientData = clientData;
  }

  @Override
  public String version() {
    return version;
  }

  @Override
  public byte[] registrationData() {
    return registrationData;
  }

  @Override
  public byte[] clientData() {
    return clientData;
  }

  @Override
  public String toString() {
    // Arrays.toString prints each byte as a signed decimal, e.g. bytes 1 and -1 render as [1, -1],
    // instead of the array's identity text.
    return "RegisterResponseData{"
        + "version=" + version + ", "
        + "registrationData=" + Arrays.toString(registrationData) + ", "
        + "clientData=" + Arrays.toString(clientData)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Byte arrays are compared element by element; when the other object is also this class its
    // array fields are read directly rather than through the accessors, and any other
    // RegisterResponseData falls back to its accessor.
    if (o instanceof U2fResponse.RegisterResponseData) {
      U2fResponse.RegisterResponseData that = (U2fResponse.RegisterResponseData) o;
      return (this.version.equals(that.version()))
           && (Arrays.equals(this.registrationData, (that instanceof AutoValue_U2fResponse_RegisterResponseData) ? ((AutoValue_U2fResponse_RegisterResponseData) that).registrationData : that.registrationData()))
           && (Arrays.equals(this.clientData, (that instanceof AutoValue_U2fResponse_RegisterResponseData) ? ((AutoValue_U2fResponse_RegisterResponseData) that).clientData : that.clientData()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode derives each array's hash from its bytes, which keeps hashCode consistent
    // with the content-based equals above.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(registrationData);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(clientData);
    return h$;
  }

}
