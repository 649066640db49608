/*
 * Immutable value holding one make-credential reply: a format name and the authenticator data,
 * attestation statement and client data JSON, each kept as raw bytes. The constructor requires all
 * four fields to be non-null. equals and hashCode compare the arrays by content, so two replies
 * with the same bytes are equal even when they are separate array objects.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.makeCredential;

import java.util.Arrays;

final class AutoValue_AuthenticatorMakeCredentialResponse extends AuthenticatorMakeCredentialResponse {
  private final String fmt;
  private final byte[] authData;
  private final byte[] attStmt;
  private final byte[] clientDataJSON;

  /**
   * Each field is required; the first null found throws a NullPointerException naming it. The
   * arrays are stored without copying.
   */
  AutoValue_AuthenticatorMakeCredentialResponse(
      String fmt,
      byte[] authData,
      byte[] attStmt,
      byte[] clientDataJSON) {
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
    if (clientDataJSON == null) {
      throw new NullPointerException("Null clientDataJSON");
    }
    this.clientDataJSON = clientDataJSON;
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

  /**
   * Unlike the request's String clientDataJson, this is held as bytes.
   */
  @Override
  public byte[] clientDataJSON() {
    return clientDataJSON;
  }

  /**
   * Every array, clientDataJSON included, prints as a list of signed decimal byte values, not as
   * text.
   */
  @Override
  public String toString() {
    return "AuthenticatorMakeCredentialResponse{"
        + "fmt=" + fmt + ", "
        + "authData=" + Arrays.toString(authData) + ", "
        + "attStmt=" + Arrays.toString(attStmt) + ", "
        + "clientDataJSON=" + Arrays.toString(clientDataJSON)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any AuthenticatorMakeCredentialResponse can match; for this class the arrays are read
    // directly instead of through accessors.
    if (o instanceof AuthenticatorMakeCredentialResponse) {
      AuthenticatorMakeCredentialResponse that = (AuthenticatorMakeCredentialResponse) o;
      return this.fmt.equals(that.fmt())
          && Arrays.equals(this.authData, (that instanceof AutoValue_AuthenticatorMakeCredentialResponse) ? ((AutoValue_AuthenticatorMakeCredentialResponse) that).authData : that.authData())
          && Arrays.equals(this.attStmt, (that instanceof AutoValue_AuthenticatorMakeCredentialResponse) ? ((AutoValue_AuthenticatorMakeCredentialResponse) that).attStmt : that.attStmt())
          && Arrays.equals(this.clientDataJSON, (that instanceof AutoValue_AuthenticatorMakeCredentialResponse) ? ((AutoValue_AuthenticatorMakeCredentialResponse) that).clientDataJSON : that.clientDataJSON());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= fmt.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(authData);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(attStmt);
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(clientDataJSON);
    return h$;
  }

}
