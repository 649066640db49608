/*
 * Immutable value holder for a request whose type is kept as given but carries no further payload:
 * only type is required, while requestId, appId and timeoutSeconds may each be null. Equality and
 * hashing use all four fields, treating two nulls in the same field as equal.
 */
package de.dranonor.hw.fido.internal.jsapi;

final class AutoValue_U2fRequest_UnknownU2fRequest extends U2fRequest.UnknownU2fRequest {

  private final String type;
  private final Long requestId;
  private final String appId;
  private final Long timeoutSeconds;

  /**
   * Only type is checked; passing null for it throws "Null type", while null for any of the other
   * three is stored as is.
   */
  AutoValue_U2fRequest_UnknownU2fRequest(
      String type,
      Long requestId,
      String appId,
      Long timeoutSeconds) {
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    this.requestId = requestId;
    this.appId = appId;
    this.timeoutSeconds = timeoutSeconds;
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
  public String toString() {
    return "UnknownU2fRequest{"
        + "type=" + type + ", "
        + "requestId=" + requestId + ", "
        + "appId=" + appId + ", "
        + "timeoutSeconds=" + timeoutSeconds
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any UnknownU2fRequest via its accessors, so an instance of another subclass with the
    // same four values is equal; a null field on one side equals only a null on the other.
    if (o instanceof U2fRequest.UnknownU2fRequest) {
      U2fRequest.UnknownU2fRequest that = (U2fRequest.UnknownU2fRequest) o;
      return (this.type.equals(that.type()))
           && ((this.requestId == null) ? (that.requestId() == null) : this.requestId.equals(that.requestId()))
           && ((this.appId == null) ? (that.appId() == null) : this.appId.equals(that.appId()))
           && ((this.timeoutSeconds == null) ? (that.timeoutSeconds() == null) : this.timeoutSeconds.equals(that.timeoutSeconds()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // A null field contributes 0 after its multiply step, so an instance whose optional fields are
    // all null hashes from type alone, scaled by 1000003 three more times.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= (requestId == null) ? 0 : requestId.hashCode();
    h$ *= 1000003;
    h$ ^= (appId == null) ? 0 : appId.hashCode();
    h$ *= 1000003;
    h$ ^= (timeoutSeconds == null) ? 0 : timeoutSeconds.hashCode();
    return h$;
  }

}
