/*
 * Concrete, immutable FidoAuthenticateResponse carrying client data, the key handle used, the raw
 * response bytes and an optional Parcelable. The constructor rejects null for the first three, so
 * later methods use them without checks. Both byte arrays are printed, compared and hashed by
 * content through Arrays, which keeps equals and hashCode consistent.
 */
package de.dranonor.hw.fido;

import android.os.Parcelable;

import java.util.Arrays;

final class AutoValue_FidoAuthenticateResponse extends FidoAuthenticateResponse {

  private final String clientData;

  private final byte[] keyHandle;

  private final byte[] bytes;

  private final Parcelable customDataParcelable;

  /**
   * A null argument throws NullPointerException naming the field. Checks run in parameter order,
   * before any later field is assigned.
   */
  AutoValue_FidoAuthenticateResponse(
      String clientData,
      byte[] keyHandle,
      byte[] bytes,
      Parcelable customDataParcelable) {
    if (clientData == null) {
      throw new NullPointerException("Null clientData");
    }
    this.clientData = clientData;
    if (keyHandle == null) {
      throw new NullPointerException("Null keyHandle");
    }
    this.keyHandle = keyHandle;
    if (bytes == null) {
      throw new NullPointerException("Null bytes");
    }
    this.bytes = bytes;
    this.customDataParcelable = customDataParcelable;
  }

  @Override
  public String getClientData() {
    return clientData;
  }

  @Override
  public byte[] getKeyHandle() {
    return keyHandle;
  }

  @Override
  public byte[] getBytes() {
    return bytes;
  }

  @Override
  public Parcelable getCustomDataParcelable() {
    return customDataParcelable;
  }

  @Override
  public String toString() {
    return "FidoAuthenticateResponse{"
        + "clientData=" + clientData + ", "
        + "keyHandle=" + Arrays.toString(keyHandle) + ", "
        + "bytes=" + Arrays.toString(bytes) + ", "
        + "customDataParcelable=" + customDataParcelable
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FidoAuthenticateResponse) {
      FidoAuthenticateResponse that = (FidoAuthenticateResponse) o;
      // For another instance of this class, both arrays are read straight from its fields. For
      // other FidoAuthenticateResponse types they come from getKeyHandle() and getBytes().
      return (this.clientData.equals(that.getClientData()))
           && (Arrays.equals(this.keyHandle, (that instanceof AutoValue_FidoAuthenticateResponse) ? ((AutoValue_FidoAuthenticateResponse) that).keyHandle : that.getKeyHandle()))
           && (Arrays.equals(this.bytes, (that instanceof AutoValue_FidoAuthenticateResponse) ? ((AutoValue_FidoAuthenticateResponse) that).bytes : that.getBytes()))
           && ((this.customDataParcelable == null) ? (that.getCustomDataParcelable() == null) : this.customDataParcelable.equals(that.getCustomDataParcelable()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Fields enter in declaration order, each step multiplying by 1000003 and XOR-ing the next
    // hash. If clientData hashes to 5, the value after the first field is 1000006, and later steps
    // wrap on int overflow.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= clientData.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(keyHandle);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(bytes);
    h$ *= 1000003;
    h$ ^= (customDataParcelable == null) ? 0 : customDataParcelable.hashCode();
    return h$;
  }

}
