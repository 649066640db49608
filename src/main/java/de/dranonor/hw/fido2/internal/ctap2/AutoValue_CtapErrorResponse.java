/*
 * Holds one error code byte as an immutable value whose equality, hash and text form depend only
 * on that byte.
 */
package de.dranonor.hw.fido2.internal.ctap2;

final class AutoValue_CtapErrorResponse extends CtapErrorResponse {

  private final byte errorCode;

  AutoValue_CtapErrorResponse(byte errorCode) {
    this.errorCode = errorCode;
  }

  @Override
  public byte errorCode() {
    return errorCode;
  }

  @Override
  public String toString() {
    return "CtapErrorResponse{"
         + "errorCode=" + errorCode
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any CtapErrorResponse can match, because the other side is read through its errorCode
    // accessor.
    if (o instanceof CtapErrorResponse) {
      CtapErrorResponse that = (CtapErrorResponse) o;
      return (this.errorCode == that.errorCode());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // The byte is sign-extended before the XOR, so errorCode -1 gives 1000003 ^ -1 = -1000004.
    h$ ^= this.errorCode;
    return h$;
  }

}
