/*
 * Immutable value holder for an authenticate request, built from a type, request id, app id,
 * timeout, challenge and a list of registered keys. The constructor rejects a null type, challenge
 * or registeredKeys, while requestId, appId and timeoutSeconds may be null. Accessors return the
 * stored references unchanged. equals, hashCode and toString each walk all six fields in the same
 * fixed order, so instances with equal field values compare equal and hash alike.
 */
package de.dranonor.hw.fido.internal.jsapi;

import java.util.List;

final class AutoValue_U2fAuthenticateRequest extends U2fAuthenticateRequest {

  private final String type;
  private final Long requestId;
  private final String appId;
  private final Long timeoutSeconds;
  private final String challenge;
  private final List<U2fRequest.RegisteredKey> registeredKeys;

  /**
   * Required fields are checked in parameter order, so if both type and challenge are null the
   * exception reads "Null type"; the nullable fields are stored without any check.
   */
  AutoValue_U2fAuthenticateRequest(
      String type,
      Long requestId,
      String appId,
      Long timeoutSeconds,
      String challenge,
      List<U2fRequest.RegisteredKey> registeredKeys) {
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    this.requestId = requestId;
    this.appId = appId;
    this.timeoutSeconds = timeoutSeconds;
    if (challenge == null) {
      throw new NullPointerException("Null challenge");
    }
    this.challenge = challenge;
    if (registeredKeys == null) {
      throw new NullPointerException("Null registeredKeys");
    }
    this.registeredKeys = registeredKeys;
  }

  @Override
  public String type() {
    return type;
  }

  @Override
  public Long requestId() {
    return requestId;
  }

  @Override
  public String appId() {
    return appId;
  }

  @Override
  public Long timeoutSeconds() {
    return timeoutSeconds;
  }

  @Override
  public String challenge() {
    return challenge;
  }

  @Override
  public List<U2fRequest.RegisteredKey> registeredKeys() {
    return registeredKeys;
  }

  @Override
  public String toString() {
    return "U2fAuthenticateRequest{"
        + "type=" + type + ", "
        + "requestId=" + requestId + ", "
        + "appId=" + appId + ", "
        + "timeoutSeconds=" + timeoutSeconds + ", "
        + "challenge=" + challenge + ", "
        + "registeredKeys=" + registeredKeys
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any U2fAuthenticateRequest, not only this class, and reads the other side through
    // its accessors; for the three nullable fields null matches only null.
    if (o instanceof U2fAuthenticateRequest) {
      U2fAuthenticateRequest that = (U2fAuthenticateRequest) o;
      return (this.type.equals(that.type()))
           && ((this.requestId == null) ? (that.requestId() == null) : this.requestId.equals(that.requestId()))
           && ((this.appId == null) ? (that.appId() == null) : this.appId.equals(that.appId()))
           && ((this.timeoutSeconds == null) ? (that.timeoutSeconds() == null) : this.timeoutSeconds.equals(that.timeoutSeconds()))
           && (this.challenge.equals(that.challenge()))
           && (this.registeredKeys.equals(that.registeredKeys()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each field in turn the running value is multiplied by 1000003 and the field's hash is
    // XORed in, with a null field adding 0; int overflow wraps silently, and reordering the fields
    // would change the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= (requestId == null) ? 0 : requestId.hashCode();
    h$ *= 1000003;
    h$ ^= (appId == null) ? 0 : appId.hashCode();
    h$ *= 1000003;
    h$ ^= (timeoutSeconds == null) ? 0 : timeoutSeconds.hashCode();
    h$ *= 1000003;
    h$ ^= challenge.hashCode();
    h$ *= 1000003;
    h$ ^= registeredKeys.hashCode();
    return h$;
  }

}
