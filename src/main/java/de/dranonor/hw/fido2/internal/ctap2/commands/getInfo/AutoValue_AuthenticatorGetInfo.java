/*
 * Wraps a single command byte, and equality and hash depend only on that byte, so two instances
 * built with the same value are interchangeable.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.getInfo;

final class AutoValue_AuthenticatorGetInfo extends AuthenticatorGetInfo {

  private final byte commandValue;

  AutoValue_AuthenticatorGetInfo(
      byte commandValue) {
    this.commandValue = commandValue;
  }

  @Override
  public byte commandValue() {
    return commandValue;
  }

  @Override
  public String toString() {
    return "AuthenticatorGetInfo{"
        + "commandValue=" + commandValue
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AuthenticatorGetInfo) {
      AuthenticatorGetInfo that = (AuthenticatorGetInfo) o;
      return (this.commandValue == that.commandValue());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // For command value 4 the hash is 1000003 XOR 4, which is 1000007.
    h ^= this.commandValue;
    return h;
  }

}
