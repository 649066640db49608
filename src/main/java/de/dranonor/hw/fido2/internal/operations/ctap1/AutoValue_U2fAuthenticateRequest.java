/*
 * Immutable value holding the three byte arrays of a U2F authenticate request: challenge
 * parameter, application parameter and key handle. The constructor rejects null for each one.
 * Equality, hashing and the string form all work on array contents rather than array identity.
 */
package de.dranonor.hw.fido2.internal.operations.ctap1;

import java.util.Arrays;

final class AutoValue_U2fAuthenticateRequest extends U2fAuthenticateRequest {

  private final byte[] challengeParameter;

  private final byte[] applicationParameter;

  private final byte[] keyHandle;

  AutoValue_U2fAuthenticateRequest(
      byte[] challengeParameter,
      byte[] applicationParameter,
      byte[] keyHandle) {
    // Each array is checked before its field is set, so a null stops construction with a
    // NullPointerException naming that parameter; the arrays are kept as passed, not copied.
    if (challengeParameter == null) {
      throw new NullPointerException("Null challengeParameter");
    }
    this.challengeParameter = challengeParameter;
    if (applicationParameter == null) {
      throw new NullPointerException("Null applicationParameter");
    }
    this.applicationParameter = applicationParameter;
    if (keyHandle == null) {
      throw new NullPointerException("Null keyHandle");
    }
    this.keyHandle = keyHandle;
  }

  @Override
  byte[] challengeParameter() {
    return challengeParameter;
  }

  @Override
  byte[] applicationParameter() {
    return applicationParameter;
  }

  @Override
  byte[] keyHandle() {
    return keyHandle;
  }

  @Override
  public String toString() {
    // Arrays.toString lists the bytes, so a key handle {1, 2} prints as [1, 2] instead of an array
    // identity.
    return "U2fAuthenticateRequest{"
        + "challengeParameter=" + Arrays.toString(challengeParameter) + ", "
        + "applicationParameter=" + Arrays.toString(applicationParameter) + ", "
        + "keyHandle=" + Arrays.toString(keyHandle)
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof U2fAuthenticateRequest) {
      U2fAuthenticateRequest that = (U2fAuthenticateRequest) o;
      // Matches any U2fAuthenticateRequest, not only this class; for another instance of this
      // class it reads the fields directly, otherwise it goes through the accessors.
      return (Arrays.equals(this.challengeParameter, (that instanceof AutoValue_U2fAuthenticateRequest) ? ((AutoValue_U2fAuthenticateRequest) that).challengeParameter : that.challengeParameter()))
           && (Arrays.equals(this.applicationParameter, (that instanceof AutoValue_U2fAuthenticateRequest) ? ((AutoValue_U2fAuthenticateRequest) that).applicationParameter : that.applicationParameter()))
           && (Arrays.equals(this.keyHandle, (that instanceof AutoValue_U2fAuthenticateRequest) ? ((AutoValue_U2fAuthenticateRequest) that).keyHandle : that.keyHandle()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= Arrays.hashCode(this.challengeParameter);
    h *= 1000003;
    h ^= Arrays.hashCode(this.applicationParameter);
    h *= 1000003;
    h ^= Arrays.hashCode(this.keyHandle);
    return h;
  }

}
