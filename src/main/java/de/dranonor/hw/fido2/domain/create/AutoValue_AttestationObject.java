/*
 * Immutable value for an attestation object: a format name plus authData and attStmt as raw bytes.
 * All three are required. equals and hashCode compare the arrays by content, so objects built from
 * separate but identical byte arrays are equal.
 */
package de.dranonor.hw.fido2.domain.create;

import java.util.Arrays;

final class AutoValue_AttestationObject extends AttestationObject {

  private final String fmt;

  private final byte[] authData;

  private final byte[] attStmt;

  AutoValue_AttestationObject(
      String fmt,
      byte[] authData,
      byte[] attStmt) {
    // The checks run in parameter order, so the exception message names the first null argument.
    if (fmt == null) {
      throw new NullPointerException("Null fmt");
    }
    this.fmt = fmt;
    if (authData == null) {
      throw new NullPointerException("Null authData");
    }
    this.authData = authData;
    if (attStmt == null) {
      throw new NullPointerException("Null attStmt");
    }
    this.attStmt = attStmt;
  }

  @Override
  public String fmt() {
    return fmt;
  }

  @Override
  public byte[] authData() {
    return authData;
  }

  @Override
  public byte[] attStmt() {
    return attStmt;
  }

  @Override
  public String toString() {
    return "AttestationObject{"
        + "fmt=" + fmt + ", "
        + "authData=" + Arrays.toString(authData) + ", "
        + "attStmt=" + Arrays.toString(attStmt)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AttestationObject) {
      AttestationObject that = (AttestationObject) o;
      // fmt is compared with String.equals. The arrays are read as fields when the other object is
      // this class and through the accessors otherwise.
      return (this.fmt.equals(that.fmt()))
           && (Arrays.equals(this.authData, (that instanceof AutoValue_AttestationObject) ? ((AutoValue_AttestationObject) that).authData : that.authData()))
           && (Arrays.equals(this.attStmt, (that instanceof AutoValue_AttestationObject) ? ((AutoValue_AttestationObject) that).attStmt : that.attStmt()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starting from 1, each step multiplies by 1000003 and XORs in the next field's hash.
    // Arrays.hashCode hashes by content, which matches the Arrays.equals check in equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= fmt.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(authData);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(attStmt);
    return h$;
  }

}
