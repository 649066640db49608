/*
 * Immutable response wrapper holding a type string, a required ResponseData payload and an
 * optional request id. Comparison and hashing defer to the payload's own equals and hashCode for
 * responseData, so two responses are equal only when their payloads are.
 */
package de.dranonor.hw.fido.internal.jsapi;

final class AutoValue_U2fResponse extends U2fResponse {

  private final String type;
  private final ResponseData responseData;
  private final Long requestId;

  /**
   * type and responseData must be non-null and are checked in that order; requestId may be null
   * and is stored without a check.
   */
  AutoValue_U2fResponse(
      String type,
      ResponseData responseData,
      Long requestId) {
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (responseData == null) {
      throw new NullPointerException("Null responseData");
    }
    this.responseData = responseData;
    this.requestId = requestId;
  }

  @Override
  public String type() {
    return type;
  }

  @Override
  public ResponseData responseData() {
    return responseData;
  }

  @Override
  public Long requestId() {
    return requestId;
  }

  @Override
  public String toString() {
    return "U2fResponse{"
        + "type=" + type + ", "
        + "responseData=" + responseData + ", "
        + "requestId=" + requestId
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any U2fResponse is accepted; requestId uses a null-safe test, while type and responseData,
    // never null here, are compared directly.
    if (o instanceof U2fResponse) {
      U2fResponse that = (U2fResponse) o;
      return (this.type.equals(that.type()))
           && (this.responseData.equals(that.responseData()))
           && ((this.requestId == null) ? (that.requestId() == null) : this.requestId.equals(that.requestId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Three rounds of multiply-by-1000003 then XOR over type, responseData and requestId, with a
    // null requestId adding 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= responseData.hashCode();
    h$ *= 1000003;
    h$ ^= (requestId == null) ? 0 : requestId.hashCode();
    return h$;
  }

}
