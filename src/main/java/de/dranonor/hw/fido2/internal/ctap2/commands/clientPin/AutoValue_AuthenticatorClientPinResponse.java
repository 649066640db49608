/*
 * Stores a client PIN reply as an immutable value holding two byte arrays and an optional retry
 * count. The arrays are kept and returned by reference, while equals, hashCode and toString use
 * their contents.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.clientPin;

import java.util.Arrays;

final class AutoValue_AuthenticatorClientPinResponse extends AuthenticatorClientPinResponse {

  private final byte[] keyAgreement;

  private final byte[] pinToken;

  /**
   * Boxed so that a reply without a retry count can hold null. A null count hashes as 0 and prints
   * as null.
   */
  private final Integer retries;

  AutoValue_AuthenticatorClientPinResponse(
      byte[] keyAgreement,
      byte[] pinToken,
      Integer retries) {
    this.keyAgreement = keyAgreement;
    this.pinToken = pinToken;
    this.retries = retries;
  }

  @Override
  public byte[] keyAgreement() {
    return keyAgreement;
  }

  @Override
  public byte[] pinToken() {
    return pinToken;
  }

  @Override
  public Integer retries() {
    return retries;
  }

  @Override
  public String toString() {
    return "AuthenticatorClientPinResponse{"
         + "keyAgreement=" + Arrays.toString(keyAgreement) + ", "
         + "pinToken=" + Arrays.toString(pinToken) + ", "
         + "retries=" + retries
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any AuthenticatorClientPinResponse implementation can match, because the fields of other
    // classes are read through their accessors.
    if (o instanceof AuthenticatorClientPinResponse) {
      AuthenticatorClientPinResponse that = (AuthenticatorClientPinResponse) o;
      return Arrays.equals(this.keyAgreement, (that instanceof AutoValue_AuthenticatorClientPinResponse) ? ((AutoValue_AuthenticatorClientPinResponse) that).keyAgreement : that.keyAgreement())
          && Arrays.equals(this.pinToken, (that instanceof AutoValue_AuthenticatorClientPinResponse) ? ((AutoValue_AuthenticatorClientPinResponse) that).pinToken : that.pinToken())
          && (this.retries == null ? that.retries() == null : this.retries.equals(that.retries()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(this.keyAgreement);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(this.pinToken);
    h$ *= 1000003;
    h$ ^= (retries == null) ? 0 : this.retries.hashCode();
    return h$;
  }

}
