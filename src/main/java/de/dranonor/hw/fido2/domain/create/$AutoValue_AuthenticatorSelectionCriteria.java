/*
 * Immutable value holding the selection options for creating a credential: an optional attachment,
 * a resident-key flag and a required user-verification setting. The constructor validates the
 * fields, and the accessors, equals, hashCode and toString all work from the same three fields.
 * Two instances with equal fields are therefore interchangeable, including as hash keys.
 */
package de.dranonor.hw.fido2.domain.create;

import de.dranonor.hw.fido2.domain.UserVerificationRequirement;

abstract class $AutoValue_AuthenticatorSelectionCriteria extends AuthenticatorSelectionCriteria {

  private final AuthenticatorAttachment authenticatorAttachment;

  private final boolean requireResidentKey;

  private final UserVerificationRequirement userVerification;

  $AutoValue_AuthenticatorSelectionCriteria(
      AuthenticatorAttachment authenticatorAttachment,
      boolean requireResidentKey,
      UserVerificationRequirement userVerification) {
    this.authenticatorAttachment = authenticatorAttachment;
    this.requireResidentKey = requireResidentKey;
    // Only userVerification is checked. A null authenticatorAttachment is accepted and is handled
    // separately in equals and hashCode.
    if (userVerification == null) {
      throw new NullPointerException("Null userVerification");
    }
    this.userVerification = userVerification;
  }

  @Override
  public AuthenticatorAttachment authenticatorAttachment() {
    return authenticatorAttachment;
  }

  @Override
  public boolean requireResidentKey() {
    return requireResidentKey;
  }

  @Override
  public UserVerificationRequirement userVerification() {
    return userVerification;
  }

  @Override
  public String toString() {
    return "AuthenticatorSelectionCriteria{"
        + "authenticatorAttachment=" + authenticatorAttachment + ", "
        + "requireResidentKey=" + requireResidentKey + ", "
        + "userVerification=" + userVerification
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AuthenticatorSelectionCriteria) {
      AuthenticatorSelectionCriteria that = (AuthenticatorSelectionCriteria) o;
      // The other object is read through its accessors, so any AuthenticatorSelectionCriteria with
      // the same values is equal. A null attachment matches only another null attachment.
      return ((this.authenticatorAttachment == null) ? (that.authenticatorAttachment() == null) : this.authenticatorAttachment.equals(that.authenticatorAttachment()))
           && (this.requireResidentKey == that.requireResidentKey())
           && (this.userVerification.equals(that.userVerification()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in the next field, and int overflow wraps. With a
    // null attachment, the first two steps leave 1000003. Then 1000003*1000003 wraps to -721379959
    // before the flag's 1231 (true) or 1237 (false) is XORed in.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (authenticatorAttachment == null) ? 0 : this.authenticatorAttachment.hashCode();
    h$ *= 1000003;
    h$ ^= requireResidentKey ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= userVerification.hashCode();
    return h$;
  }

}
