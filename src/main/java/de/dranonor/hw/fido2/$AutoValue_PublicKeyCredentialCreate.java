/*
 * Immutable value holding the inputs of a credential creation: origin, creation options, Android
 * package name, an optional client PIN and a lastAttemptOk flag. The constructor rejects null for
 * the first three with NullPointerException. clientPin alone may be null, and equals and hashCode
 * handle that case explicitly. toString lists all five fields in declaration order.
 */
package de.dranonor.hw.fido2;

import de.dranonor.hw.fido2.domain.create.PublicKeyCredentialCreationOptions;

abstract class $AutoValue_PublicKeyCredentialCreate extends PublicKeyCredentialCreate {

  private final String origin;
  private final PublicKeyCredentialCreationOptions options;
  private final String androidPackageName;
  private final String clientPin;
  private final boolean lastAttemptOk;

  $AutoValue_PublicKeyCredentialCreate(
      String origin,
      PublicKeyCredentialCreationOptions options,
      String androidPackageName,
      String clientPin,
      boolean lastAttemptOk) {
    // The checks run in parameter order, so when several arguments are null, the exception names
    // origin first.
    if (origin == null) {
      throw new NullPointerException("Null origin");
    }
    this.origin = origin;
    if (options == null) {
      throw new NullPointerException("Null options");
    }
    this.options = options;
    if (androidPackageName == null) {
      throw new NullPointerException("Null androidPackageName");
    }
    this.androidPackageName = androidPackageName;
    // Not null-checked, so null is a legal value meaning no PIN was given.
    this.clientPin = clientPin;
    this.lastAttemptOk = lastAttemptOk;
  }

  @Override
  public String origin() {
    return origin;
  }

  @Override
  public PublicKeyCredentialCreationOptions options() {
    return options;
  }

  @Override
  public String androidPackageName() {
    return androidPackageName;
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
    return "PublicKeyCredentialCreate{"
        + "origin=" + origin + ", "
        + "options=" + options + ", "
        + "androidPackageName=" + androidPackageName + ", "
        + "clientPin=" + clientPin + ", "
        + "lastAttemptOk=" + lastAttemptOk
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof PublicKeyCredentialCreate) {
      PublicKeyCredentialCreate that = (PublicKeyCredentialCreate) o;
      // Compares through the other object's accessors, so any PublicKeyCredentialCreate
      // implementation with equal fields matches. clientPin is compared null-safely: two nulls are
      // equal, and null never equals a non-null PIN.
      return (this.origin.equals(that.origin()))
          && (this.options.equals(that.options()))
          && (this.androidPackageName.equals(that.androidPackageName()))
          && ((this.clientPin == null) ? (that.clientPin() == null) : this.clientPin.equals(that.clientPin()))
          && (this.lastAttemptOk == that.lastAttemptOk());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, and for each field multiplies by 1000003 and then XORs in that field's hash, in
    // the same field order equals uses. Equal objects therefore hash equally. A null clientPin
    // contributes 0, and the boolean contributes 1231 or 1237.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= origin.hashCode();
    h$ *= 1000003;
    h$ ^= options.hashCode();
    h$ *= 1000003;
    h$ ^= androidPackageName.hashCode();
    h$ *= 1000003;
    h$ ^= (clientPin == null) ? 0 : clientPin.hashCode();
    h$ *= 1000003;
    h$ ^= lastAttemptOk ? 1231 : 1237;
    return h$;
  }

}
