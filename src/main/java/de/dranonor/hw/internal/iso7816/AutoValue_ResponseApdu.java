/*
 * Holds a response's data bytes and its two status values, giving equality and hashing by array
 * contents and status values rather than by identity.
 */
package de.dranonor.hw.internal.iso7816;

import java.util.Arrays;

final class AutoValue_ResponseApdu extends ResponseApdu {

  private final byte[] data;
  private final int sw1;
  private final int sw2;

  AutoValue_ResponseApdu(
      byte[] data,
      int sw1,
      int sw2) {
    // Rejecting null here lets equals and hashCode pass the array to Arrays without further
    // checks.
    if (data == null) {
      throw new NullPointerException("Null data");
    }
    this.data = data;
    this.sw1 = sw1;
    this.sw2 = sw2;
  }

  @Override
  public byte[] getData() {
    return data;
  }

  @Override
  public int getSw1() {
    return sw1;
  }

  @Override
  public int getSw2() {
    return sw2;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ResponseApdu) {
      ResponseApdu that = (ResponseApdu) o;
      // Compares the arrays element by element, reading the field directly when the other object
      // is this class.
      return (Arrays.equals(this.data, (that instanceof AutoValue_ResponseApdu) ? ((AutoValue_ResponseApdu) that).data : that.getData()))
           && (this.sw1 == that.getSw1())
           && (this.sw2 == that.getSw2());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each field in turn, so objects equal by contents always
    // hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(this.data);
    h$ *= 1000003;
    h$ ^= sw1;
    h$ *= 1000003;
    h$ ^= sw2;
    return h$;
  }

}
