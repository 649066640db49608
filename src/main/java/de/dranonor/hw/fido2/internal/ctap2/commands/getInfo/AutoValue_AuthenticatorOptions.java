/*
 * Holds five option flags as an immutable set. plat, rk and up are primitives and always true or
 * false, while clientPin and uv are Boolean and may also be null, giving each of them three
 * states. equals matches null only with null, and hashCode gives null a value that differs from
 * both true and false.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.getInfo;

final class AutoValue_AuthenticatorOptions extends AuthenticatorOptions {

  private final boolean plat;

  private final boolean rk;

  private final Boolean clientPin;

  private final boolean up;

  private final Boolean uv;

  AutoValue_AuthenticatorOptions(
      boolean plat,
      boolean rk,
      Boolean clientPin,
      boolean up,
      Boolean uv) {
    this.plat = plat;
    this.rk = rk;
    this.clientPin = clientPin;
    this.up = up;
    this.uv = uv;
  }

  @Override
  public boolean plat() {
    return plat;
  }

  @Override
  public boolean rk() {
    return rk;
  }

  @Override
  public Boolean clientPin() {
    return clientPin;
  }

  @Override
  public boolean up() {
    return up;
  }

  @Override
  public Boolean uv() {
    return uv;
  }

  @Override
  public String toString() {
    return "AuthenticatorOptions{"
        + "plat=" + plat + ", "
        + "rk=" + rk + ", "
        + "clientPin=" + clientPin + ", "
        + "up=" + up + ", "
        + "uv=" + uv
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AuthenticatorOptions) {
      AuthenticatorOptions that = (AuthenticatorOptions) o;
      return (this.plat == that.plat())
          && (this.rk == that.rk())
          && ((this.clientPin == null) ? (that.clientPin() == null) : this.clientPin.equals(that.clientPin()))
          && (this.up == that.up())
          && ((this.uv == null) ? (that.uv() == null) : this.uv.equals(that.uv()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false, so the primitive and
    // boxed flags hash alike.
    h ^= plat ? 1231 : 1237;
    h *= 1000003;
    h ^= rk ? 1231 : 1237;
    h *= 1000003;
    // A null clientPin contributes 0, which differs from the 1237 that false contributes, so
    // absent and false hash apart.
    h ^= (clientPin == null) ? 0 : this.clientPin.hashCode();
    h *= 1000003;
    h ^= up ? 1231 : 1237;
    h *= 1000003;
    h ^= (uv == null) ? 0 : this.uv.hashCode();
    return h;
  }

}
