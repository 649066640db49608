/*
 * Holds the immutable raw bytes, client data string and optional Parcelable of a registration
 * response and gives FidoRegisterResponse its value semantics. Because bytes is an array,
 * toString, equals and hashCode go through Arrays, so two responses compare by array content
 * rather than by array identity.
 */
package de.dranonor.hw.fido;

import android.os.Parcelable;

import java.util.Arrays;

abstract class $AutoValue_FidoRegisterResponse extends FidoRegisterResponse {

  /**
   * Kept as the array passed in and returned as is by getBytes, so callers share that same array.
   */
  private final byte[] bytes;

  private final String clientData;

  private final Parcelable customDataParcelable;

  $AutoValue_FidoRegisterResponse(
      byte[] bytes,
      String clientData,
      Parcelable customDataParcelable) {
    if (bytes == null) {
      throw new NullPointerException("Null bytes");
    }
    this.bytes = bytes;
    if (clientData == null) {
      throw new NullPointerException("Null clientData");
    }
    this.clientData = clientData;
    this.customDataParcelable = customDataParcelable;
  }

  @Override
  public byte[] getBytes() {
    return bytes;
  }

  @Override
  public String getClientData() {
    return clientData;
  }

  @Override
  public Parcelable getCustomDataParcelable() {
    return customDataParcelable;
  }

  @Override
  public String toString() {
    return "FidoRegisterResponse{"
        + "bytes=" + Arrays.toString(bytes) + ", "
        + "clientData=" + clientData + ", "
        + "customDataParcelable=" + customDataParcelable
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FidoRegisterResponse) {
      FidoRegisterResponse that = (FidoRegisterResponse) o;
      // When the other object is this same class, its bytes field is read directly; otherwise
      // getBytes() is called. Arrays.equals then compares the arrays element by element.
      return (Arrays.equals(this.bytes, (that instanceof $AutoValue_FidoRegisterResponse) ? (($AutoValue_FidoRegisterResponse) that).bytes : that.getBytes()))
           && (this.clientData.equals(that.getClientData()))
           && ((this.customDataParcelable == null) ? (that.getCustomDataParcelable() == null) : this.customDataParcelable.equals(that.getCustomDataParcelable()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Arrays.hashCode hashes the content, so equal byte arrays in separate objects yield the same
    // hash, as equals requires.
    h$ ^= Arrays.hashCode(bytes);
    h$ *= 1000003;
    h$ ^= clientData.hashCode();
    h$ *= 1000003;
    h$ ^= (customDataParcelable == null) ? 0 : customDataParcelable.hashCode();
    return h$;
  }

}
