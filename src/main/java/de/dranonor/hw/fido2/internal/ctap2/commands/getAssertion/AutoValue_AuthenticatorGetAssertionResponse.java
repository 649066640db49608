/*
 * Holds one assertion response as an immutable set of six values, checked once in the constructor
 * and then only read. authData, signature and clientDataJSON must not be null; credential, user
 * and numberOfCredentials may be. Arrays are stored and returned by reference, so changes made
 * through them alter equality and hash. equals compares arrays by content and nullable fields with
 * null matching only null, and hashCode mixes the same fields in the same order.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.getAssertion;

import de.dranonor.hw.fido2.domain.PublicKeyCredentialUserEntity;

import java.util.Arrays;

final class AutoValue_AuthenticatorGetAssertionResponse extends AuthenticatorGetAssertionResponse {

  private final byte[] credential;

  private final byte[] authData;

  private final byte[] signature;

  private final PublicKeyCredentialUserEntity user;

  private final Integer numberOfCredentials;

  private final byte[] clientDataJSON;

  AutoValue_AuthenticatorGetAssertionResponse(
      byte[] credential,
      byte[] authData,
      byte[] signature,
      PublicKeyCredentialUserEntity user,
      Integer numberOfCredentials,
      byte[] clientDataJSON) {
    // credential is stored without a null check, unlike authData and signature that follow.
    this.credential = credential;
    if (authData == null) {
      throw new NullPointerException("Null authData");
    }
    this.authData = authData;
    if (signature == null) {
      throw new NullPointerException("Null signature");
    }
    this.signature = signature;
    this.user = user;
    this.numberOfCredentials = numberOfCredentials;
    // clientDataJSON is checked only after user and numberOfCredentials are assigned, but a thrown
    // exception still leaves no object behind.
    if (clientDataJSON == null) {
      throw new NullPointerException("Null clientDataJSON");
    }
    this.clientDataJSON = clientDataJSON;
  }

  @Override
  public byte[] credential() {
    // This and the other array accessors hand out the stored array itself, not a copy.
    return credential;
  }

  @Override
  public byte[] authData() {
    return authData;
  }

  @Override
  public byte[] signature() {
    return signature;
  }

  @Override
  public PublicKeyCredentialUserEntity user() {
    return user;
  }

  @Override
  public Integer numberOfCredentials() {
    return numberOfCredentials;
  }

  @Override
  public byte[] clientDataJSON() {
    return clientDataJSON;
  }

  @Override
  public String toString() {
    // clientDataJSON is a byte array, so it prints as a list of numbers rather than as text.
    return "AuthenticatorGetAssertionResponse{"
        + "credential=" + Arrays.toString(credential) + ", "
        + "authData=" + Arrays.toString(authData) + ", "
        + "signature=" + Arrays.toString(signature) + ", "
        + "user=" + user + ", "
        + "numberOfCredentials=" + numberOfCredentials + ", "
        + "clientDataJSON=" + Arrays.toString(clientDataJSON)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any AuthenticatorGetAssertionResponse can compare equal; for this class the arrays are read
    // straight from its fields, for others through their accessors.
    if (o instanceof AuthenticatorGetAssertionResponse) {
      AuthenticatorGetAssertionResponse that = (AuthenticatorGetAssertionResponse) o;
      return (Arrays.equals(this.credential, (that instanceof AutoValue_AuthenticatorGetAssertionResponse) ? ((AutoValue_AuthenticatorGetAssertionResponse) that).credential : that.credential()))
          && (Arrays.equals(this.authData, (that instanceof AutoValue_AuthenticatorGetAssertionResponse) ? ((AutoValue_AuthenticatorGetAssertionResponse) that).authData : that.authData()))
          && (Arrays.equals(this.signature, (that instanceof AutoValue_AuthenticatorGetAssertionResponse) ? ((AutoValue_AuthenticatorGetAssertionResponse) that).signature : that.signature()))
          && ((this.user == null) ? (that.user() == null) : this.user.equals(that.user()))
          && ((this.numberOfCredentials == null) ? (that.numberOfCredentials() == null) : this.numberOfCredentials.equals(that.numberOfCredentials()))
          && (Arrays.equals(this.clientDataJSON, (that instanceof AutoValue_AuthenticatorGetAssertionResponse) ? ((AutoValue_AuthenticatorGetAssertionResponse) that).clientDataJSON : that.clientDataJSON()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= Arrays.hashCode(this.credential);
    h *= 1000003;
    h ^= Arrays.hashCode(this.authData);
    h *= 1000003;
    h ^= Arrays.hashCode(this.signature);
    h *= 1000003;
    // A null user or numberOfCredentials contributes 0, and Arrays.hashCode gives 0 for a null
    // credential, so a missing value never throws here.
    h ^= (user == null) ? 0 : this.user.hashCode();
    h *= 1000003;
    h ^= (numberOfCredentials == null) ? 0 : this.numberOfCredentials.hashCode();
    h *= 1000003;
    h ^= Arrays.hashCode(this.clientDataJSON);
    return h;
  }

}
