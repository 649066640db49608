/*
 * Stores the fields of a client PIN command as an immutable value: a command byte, a protocol
 * byte, a subcommand byte and four byte arrays. The constructor keeps the array references as
 * given, and each accessor returns that same reference. A caller that changes an array therefore
 * changes this object, its equality and its hash. Equality, hashing and text work on array
 * contents rather than identity, so two instances built from equal but distinct arrays are equal.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.clientPin;

import java.util.Arrays;

final class AutoValue_AuthenticatorClientPin extends AuthenticatorClientPin {

  private final byte commandValue;

  private final byte pinProtocol;

  private final byte subCommand;

  private final byte[] keyAgreement;

  private final byte[] pinAuth;

  private final byte[] newPinEnc;

  private final byte[] pinHashEnc;

  /**
   * No null checks are made, so any array may be null. Arrays.equals, Arrays.hashCode and
   * Arrays.toString treat null as its own value: it hashes as 0 and prints as "null".
   */
  AutoValue_AuthenticatorClientPin(
      byte commandValue,
      byte pinProtocol,
      byte subCommand,
      byte[] keyAgreement,
      byte[] pinAuth,
      byte[] newPinEnc,
      byte[] pinHashEnc) {
    this.commandValue = commandValue;
    this.pinProtocol = pinProtocol;
    this.subCommand = subCommand;
    this.keyAgreement = keyAgreement;
    this.pinAuth = pinAuth;
    this.newPinEnc = newPinEnc;
    this.pinHashEnc = pinHashEnc;
  }

  @Override
  public byte commandValue() {
    return commandValue;
  }

  @Override
  public byte pinProtocol() {
    return pinProtocol;
  }

  @Override
  public byte subCommand() {
    return subCommand;
  }

  @Override
  public byte[] keyAgreement() {
    return keyAgreement;
  }

  @Override
  public byte[] pinAuth() {
    return pinAuth;
  }

  @Override
  public byte[] newPinEnc() {
    return newPinEnc;
  }

  @Override
  public byte[] pinHashEnc() {
    return pinHashEnc;
  }

  @Override
  public String toString() {
    // Arrays are printed element by element through Arrays.toString, so every byte of every array,
    // including the encrypted PIN fields, appears in the text.
    return "AuthenticatorClientPin{"
         + "commandValue=" + commandValue + ", "
         + "pinProtocol=" + pinProtocol + ", "
         + "subCommand=" + subCommand + ", "
         + "keyAgreement=" + Arrays.toString(keyAgreement) + ", "
         + "pinAuth=" + Arrays.toString(pinAuth) + ", "
         + "newPinEnc=" + Arrays.toString(newPinEnc) + ", "
         + "pinHashEnc=" + Arrays.toString(pinHashEnc)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any AuthenticatorClientPin can match. When the other object is this class, its array fields
    // are read directly; otherwise they are read through its accessors.
    if (o instanceof AuthenticatorClientPin) {
      AuthenticatorClientPin that = (AuthenticatorClientPin) o;
      return (this.commandValue == that.commandValue())
          && (this.pinProtocol == that.pinProtocol())
          && (this.subCommand == that.subCommand())
          && Arrays.equals(this.keyAgreement, (that instanceof AutoValue_AuthenticatorClientPin) ? ((AutoValue_AuthenticatorClientPin) that).keyAgreement : that.keyAgreement())
          && Arrays.equals(this.pinAuth, (that instanceof AutoValue_AuthenticatorClientPin) ? ((AutoValue_AuthenticatorClientPin) that).pinAuth : that.pinAuth())
          && Arrays.equals(this.newPinEnc, (that instanceof AutoValue_AuthenticatorClientPin) ? ((AutoValue_AuthenticatorClientPin) that).newPinEnc : that.newPinEnc())
          && Arrays.equals(this.pinHashEnc, (that instanceof AutoValue_AuthenticatorClientPin) ? ((AutoValue_AuthenticatorClientPin) that).pinHashEnc : that.pinHashEnc());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and then XORing, so field order changes
    // the result. Byte fields are sign-extended to int first.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.commandValue;
    h$ *= 1000003;
    h$ ^= this.pinProtocol;
    h$ *= 1000003;
    h$ ^= this.subCommand;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(this.keyAgreement);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(this.pinAuth);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(this.newPinEnc);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(this.pinHashEnc);
    return h$;
  }

}
