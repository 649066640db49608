/*
 * Immutable pair of a raw credential id and an authenticator response, with both required to be
 * non-null. The byte array reference is stored and returned as given, and equals, hashCode and
 * toString work on its current contents rather than its identity.
 */
package de.dranonor.hw.fido2;

import de.dranonor.hw.fido2.domain.AuthenticatorResponse;

import java.util.Arrays;

final class AutoValue_PublicKeyCredential extends PublicKeyCredential {

  private final byte[] rawId;
  private final AuthenticatorResponse response;

  AutoValue_PublicKeyCredential(
      byte[] rawId,
      AuthenticatorResponse response) {
    if (rawId == null) {
      throw new NullPointerException("Null rawId");
    }
    this.rawId = rawId;
    if (response == null) {
      throw new NullPointerException("Null response");
    }
    this.response = response;
  }

  @Override
  public byte[] rawId() {
    return rawId;
  }

  @Override
  public AuthenticatorResponse response() {
    return response;
  }

  @Override
  public String toString() {
    return "PublicKeyCredential{"
        + "rawId=" + Arrays.toString(rawId) + ", "
        + "response=" + response
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PublicKeyCredential) {
      PublicKeyCredential that = (PublicKeyCredential) o;
      // Arrays.equals compares contents. When the other object is this same class, its field is
      // read directly instead of through rawId().
      return Arrays.equals(this.rawId, (that instanceof AutoValue_PublicKeyCredential) ? ((AutoValue_PublicKeyCredential) that).rawId : that.rawId())
          && (this.response.equals(that.response()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Content-based hash, consistent with the Arrays.equals check in equals.
    h$ ^= Arrays.hashCode(rawId);
    h$ *= 1000003;
    h$ ^= response.hashCode();
    return h$;
  }

}
