/*
 * Holds a request's type string and optional numeric requestId for WebViewFidoBridge.RequestData,
 * with value-based toString, equals and hashCode. type must be non-null. requestId may be null,
 * and equals and hashCode treat null as a value of its own.
 */
package de.dranonor.hw.fido;

abstract class $AutoValue_WebViewFidoBridge_RequestData extends WebViewFidoBridge.RequestData {

  private final String type;

  private final Long requestId;

  $AutoValue_WebViewFidoBridge_RequestData(
      String type,
      Long requestId) {
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    this.requestId = requestId;
  }

  @Override
  String getType() {
    return type;
  }

  @Override
  Long getRequestId() {
    return requestId;
  }

  @Override
  public String toString() {
    return "RequestData{"
        + "type=" + type + ", "
        + "requestId=" + requestId
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof WebViewFidoBridge.RequestData) {
      WebViewFidoBridge.RequestData that = (WebViewFidoBridge.RequestData) o;
      // Long.equals compares by value, so two boxed ids with the same number match even when they
      // are different objects.
      return (this.type.equals(that.getType()))
           && ((this.requestId == null) ? (that.getRequestId() == null) : this.requestId.equals(that.getRequestId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= (requestId == null) ? 0 : requestId.hashCode();
    return h$;
  }

}
