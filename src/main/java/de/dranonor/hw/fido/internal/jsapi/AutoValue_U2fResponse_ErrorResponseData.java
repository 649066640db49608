/*
 * Immutable error payload holding a required error code and an optional message. equals and
 * hashCode cover both, so two errors with the same code but different messages are not equal, and
 * a null message matches only another null message.
 */
package de.dranonor.hw.fido.internal.jsapi;

final class AutoValue_U2fResponse_ErrorResponseData extends U2fResponse.ErrorResponseData {

  private final U2fResponse.ErrorCode errorCode;
  private final String errorMessage;

  /**
   * Only errorCode is checked and a null one throws "Null errorCode"; a null errorMessage is
   * allowed and shows as "null" in toString.
   */
  AutoValue_U2fResponse_ErrorResponseData(
      U2fResponse.ErrorCode errorCode,
      String errorMessage) {
    if (errorCode == null) {
      throw new NullPointerException("Null errorCode");
    }
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  @Override
  public U2fResponse.ErrorCode errorCode() {
    return errorCode;
  }

  @Override
  public String errorMessage() {
    return errorMessage;
  }

  @Override
  public String toString() {
    return "ErrorResponseData{"
        + "errorCode=" + errorCode + ", "
        + "errorMessage=" + errorMessage
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ErrorResponseData via its accessors, comparing errorCode with its own equals and
    // errorMessage with a null-safe test.
    if (o instanceof U2fResponse.ErrorResponseData) {
      U2fResponse.ErrorResponseData that = (U2fResponse.ErrorResponseData) o;
      return (this.errorCode.equals(that.errorCode()))
           && ((this.errorMessage == null) ? (that.errorMessage() == null) : this.errorMessage.equals(that.errorMessage()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // errorCode's hash goes in first, then errorMessage's or 0 when the message is null.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= errorCode.hashCode();
    h$ *= 1000003;
    h$ ^= (errorMessage == null) ? 0 : errorMessage.hashCode();
    return h$;
  }

}
