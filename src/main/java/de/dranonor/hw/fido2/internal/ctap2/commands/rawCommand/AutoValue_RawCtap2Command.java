/*
 * Immutable value pairing a single CTAP2 command byte with an opaque data payload. The payload is
 * required and is kept and returned without copying. equals and hashCode compare the payload by
 * content.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.rawCommand;

import java.util.Arrays;

final class AutoValue_RawCtap2Command extends RawCtap2Command {
  private final byte commandValue;
  private final byte[] data;

  /**
   * The commandValue is a primitive and cannot be null; a null data throws a NullPointerException.
   */
  AutoValue_RawCtap2Command(
      byte commandValue,
      byte[] data) {
    this.commandValue = commandValue;
    if (data == null) {
      throw new NullPointerException("Null data");
    }
    this.data = data;
  }

  @Override
  public byte commandValue() {
    return commandValue;
  }

  /**
   * Returns the stored array itself, so writes by a caller change this object's equality.
   */
  @Override
  public byte[] data() {
    return data;
  }

  @Override
  public String toString() {
    return "RawCtap2Command{"
        + "commandValue=" + commandValue + ", "
        + "data=" + Arrays.toString(data)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RawCtap2Command) {
      RawCtap2Command that = (RawCtap2Command) o;
      // The command bytes must be equal and the data must match element by element; any
      // RawCtap2Command can match, not only this class.
      return this.commandValue == that.commandValue()
          && Arrays.equals(this.data, (that instanceof AutoValue_RawCtap2Command) ? ((AutoValue_RawCtap2Command) that).data : that.data());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For example, commandValue 0 with empty data hashes to (1 * 1000003 ^ 0) * 1000003 ^ 1, since
    // Arrays.hashCode of an empty array is 1.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= commandValue;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(data);
    return h$;
  }

}
