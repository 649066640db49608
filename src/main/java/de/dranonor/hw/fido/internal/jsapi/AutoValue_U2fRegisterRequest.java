/*
 * Immutable value holder for a register request: type, request id, app id, timeout, a list of
 * register requests and a list of already registered keys. Construction fails with a
 * NullPointerException naming the field when type, registerRequests or registeredKeys is null; the
 * other three may be null. Equality and hashing cover all six fields, and the two lists are
 * compared with their own equals, so element order and contents both count.
 */
package de.dranonor.hw.fido.internal.jsapi;

import java.util.List;

final class AutoValue_U2fRegisterRequest extends U2fRegisterRequest {

  private final String type;
  private final Long requestId;
  private final String appId;
  private final Long timeoutSeconds;
  private final List<U2fRegisterRequest.RegisterRequest> registerRequests;
  private final List<U2fRequest.RegisteredKey> registeredKeys;

  /**
   * The first null among type, registerRequests and registeredKeys, in that order, is the one
   * reported, e.g. "Null registerRequests" when only that list is missing.
   */
  AutoValue_U2fRegisterRequest(
      String type,
      Long requestId,
      String appId,
      Long timeoutSeconds,
      List<U2fRegisterRequest.RegisterRequest> registerRequests,
      List<U2fRequest.RegisteredKey> registeredKeys) {
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    this.requestId = requestId;
    this.appId = appId;
    this.timeoutSeconds = timeoutSeconds;
    if (registerRequests == null) {
      throw new NullPointerException("Null registerRequests");
    }
    this.registerRequests = registerRequests;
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
  public List<U2fRegisterRequest.RegisterRequest> registerRequests() {
    return registerRequests;
  }

  @Override
  public List<U2fRequest.RegisteredKey> registeredKeys() {
    return registeredKeys;
  }

  @Override
  public String toString() {
    return "U2fRegisterRequest{"
        + "type=" + type + ", "
        + "requestId=" + requestId + ", "
        + "appId=" + appId + ", "
        + "timeoutSeconds=" + timeoutSeconds + ", "
        + "registerRequests=" + registerRequests + ", "
        + "registeredKeys=" + registeredKeys
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares with any U2fRegisterRequest through its accessors; requestId, appId and
    // timeoutSeconds use a null-safe test, and the list checks come last so cheaper field tests
    // run first.
    if (o instanceof U2fRegisterRequest) {
      U2fRegisterRequest that = (U2fRegisterRequest) o;
      return (this.type.equals(that.type()))
           && ((this.requestId == null) ? (that.requestId() == null) : this.requestId.equals(that.requestId()))
           && ((this.appId == null) ? (that.appId() == null) : this.appId.equals(that.appId()))
           && ((this.timeoutSeconds == null) ? (that.timeoutSeconds() == null) : this.timeoutSeconds.equals(that.timeoutSeconds()))
           && (this.registerRequests.equals(that.registerRequests()))
           && (this.registeredKeys.equals(that.registeredKeys()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same multiply-by-1000003-then-XOR scheme as equals' field order; when requestId, appId and
    // timeoutSeconds are all null their three steps only multiply, so those nulls still shift the
    // later list hashes.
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
    h$ ^= registerRequests.hashCode();
    h$ *= 1000003;
    h$ ^= registeredKeys.hashCode();
    return h$;
  }

}
