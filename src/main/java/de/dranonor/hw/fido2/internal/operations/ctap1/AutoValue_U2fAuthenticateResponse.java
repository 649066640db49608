/*
 * Immutable value for a U2F authenticate response, made of a presence byte, a counter and the
 * signature bytes. Only the signature is null-checked, and equals and hashCode compare it by
 * contents.
 */
package de.dranonor.hw.fido2.internal.operations.ctap1;

import java.util.Arrays;

final class AutoValue_U2fAuthenticateResponse extends U2fAuthenticateResponse {

  private final byte presence;

  private final int counter;

  private final byte[] signature;

  AutoValue_U2fAuthenticateResponse(
      byte presence,
      int counter,
      byte[] signature) {
    this.presence = presence;
    this.counter = counter;
    if (signature == null) {
      throw new NullPointerException("Null signature");
    }
    this.signature = signature;
  }

  @Override
  byte presence() {
    return presence;
  }

  @Override
  int counter() {
    return counter;
  }

  @Override
  byte[] signature() {
    return signature;
  }

  @Override
  public String toString() {
    return "U2fAuthenticateResponse{"
        + "presence=" + presence + ", "
        + "counter=" + counter + ", "
        + "signature=" + Arrays.toString(signature)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof U2fAuthenticateResponse) {
      U2fAuthenticateResponse that = (U2fAuthenticateResponse) o;
      // Primitive fields compare with ==, while the signature is compared element by element, so
      // two responses with separate but equal byte arrays are equal.
      return (this.presence == that.presence())
           && (this.counter == that.counter())
           && (Arrays.equals(this.signature, (that instanceof AutoValue_U2fAuthenticateResponse) ? ((AutoValue_U2fAuthenticateResponse) that).signature : that.signature()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // The byte widens with sign extension before the XOR, so presence -127 (0x81) contributes
    // 0xFFFFFF81; fields are mixed in the same order equals checks them, so equal values hash
    // alike.
    h ^= presence;
    h *= 1000003;
    h ^= counter;
    h *= 1000003;
    h ^= Arrays.hashCode(this.signature);
    return h;
  }

}
