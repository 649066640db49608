/*
 * Immutable value holding the inputs of a credential assertion: origin, Android package name,
 * request options, an optional client PIN and a lastAttemptOk flag. The constructor rejects a null
 * origin, package name or options with NullPointerException. clientPin may be null. Unlike the
 * creation counterpart, the package name comes before the options here, and the parcel layout of
 * the concrete subclass follows this order.
 */
package de.dranonor.hw.fido2;

import de.dranonor.hw.fido2.domain.get.PublicKeyCredentialRequestOptions;

abstract class $AutoValue_PublicKeyCredentialGet extends PublicKeyCredentialGet {

  private final String origin;
  private final String androidPackageName;
  private final PublicKeyCredentialRequestOptions options;
  private final String clientPin;
  private final boolean lastAttemptOk;

  $AutoValue_PublicKeyCredentialGet(
      String origin,
      String androidPackageName,
      PublicKeyCredentialRequestOptions options,
      String clientPin,
      boolean lastAttemptOk) {
    // Checked in parameter order: origin, then androidPackageName, then options. The first null
    // found is the one reported.
    if (origin == null) {
      throw new NullPointerException("Null origin");
    }
    this.origin = origin;
    if (androidPackageName == null) {
      throw new NullPointerException("Null androidPackageName");
    }
    this.androidPackageName = androidPackageName;
    if (options == null) {
      throw new NullPointerException("Null options");
    }
    this.options = options;
    // Left unchecked, so a missing PIN is stored as null.
    this.clientPin = clientPin;
    this.lastAttemptOk = lastAttemptOk;
  }

  @Override
  public String origin() {
    return origin;
  }

  @Override
  public String androidPackageName() {
    return androidPackageName;
  }

  @Override
  public PublicKeyCredentialRequestOptions options() {
    return options;
  }

  @Override
  public String clientPin() {
    return clientPin;
  }

  @Override
  public boolean lastAttemptOk() {
    return lastAttemptOk;
  }

  @Override
  public String toString() {
    return "PublicKeyCredentialGet{"
        + "origin=" + origin + ", "
        + "androidPackageName=" + androidPackageName + ", "
        + "options=" + options + ", "
        + "clientPin=" + clientPin + ", "
        + "lastAttemptOk=" + lastAttemptOk
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PublicKeyCredentialGet) {
      PublicKeyCredentialGet that = (PublicKeyCredentialGet) o;
      // Any PublicKeyCredentialGet implementation can compare equal, because the other side is
      // read through its accessors. clientPin equality is null-safe.
      return (this.origin.equals(that.origin()))
          && (this.androidPackageName.equals(that.androidPackageName()))
          && (this.options.equals(that.options()))
          && ((this.clientPin == null) ? (that.clientPin() == null) : this.clientPin.equals(that.clientPin()))
          && (this.lastAttemptOk == that.lastAttemptOk());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiply-then-XOR over each field in equals order, with 0 for a null clientPin and 1231 or
    // 1237 for the flag. This keeps the hash consistent with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= origin.hashCode();
    h$ *= 1000003;
    h$ ^= androidPackageName.hashCode();
    h$ *= 1000003;
    h$ ^= options.hashCode();
    h$ *= 1000003;
    h$ ^= (clientPin == null) ? 0 : clientPin.hashCode();
    h$ *= 1000003;
    h$ ^= lastAttemptOk ? 1231 : 1237;
    return h$;
  }

}
