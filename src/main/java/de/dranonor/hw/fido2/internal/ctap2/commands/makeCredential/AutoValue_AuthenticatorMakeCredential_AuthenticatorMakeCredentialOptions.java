/*
 * Immutable pair of optional rk and uv flags used as the options of a make-credential request.
 * Each flag has three states, true, false or null, and equals and hashCode keep null distinct from
 * false.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.makeCredential;

final class AutoValue_AuthenticatorMakeCredential_AuthenticatorMakeCredentialOptions extends AuthenticatorMakeCredential.AuthenticatorMakeCredentialOptions {

  private final Boolean rk;

  private final Boolean uv;

  /**
   * Neither flag is checked, so either may be null.
   */
  AutoValue_AuthenticatorMakeCredential_AuthenticatorMakeCredentialOptions(
      Boolean rk,
      Boolean uv) {
    this.rk = rk;
    this.uv = uv;
  }

  @Override
  public Boolean rk() {
    return rk;
  }

  @Override
  public Boolean uv() {
    return uv;
  }

  @Override
  public String toString() {
    return "AuthenticatorMakeCredentialOptions{"
        + "rk=" + rk + ", "
        + "uv=" + uv
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AuthenticatorMakeCredential.AuthenticatorMakeCredentialOptions) {
      AuthenticatorMakeCredential.AuthenticatorMakeCredentialOptions that = (AuthenticatorMakeCredential.AuthenticatorMakeCredentialOptions) o;
      // A null rk matches only a null rk, never Boolean.FALSE; uv follows the same rule.
      return (this.rk == null ? that.rk() == null : this.rk.equals(that.rk()))
          && (this.uv == null ? that.uv() == null : this.uv.equals(that.uv()));
    }
    return false;
  }

  /**
   * A null flag adds 0, while Boolean adds 1231 for true and 1237 for false, so null, true and
   * false each give different inputs to the hash.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (rk == null) ? 0 : rk.hashCode();
    h$ *= 1000003;
    h$ ^= (uv == null) ? 0 : uv.hashCode();
    return h$;
  }

}
