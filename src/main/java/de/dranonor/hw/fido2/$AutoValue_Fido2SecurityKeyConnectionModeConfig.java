/*
 * Holds one boolean, forceU2f, as an immutable value with value-based equals, hashCode and
 * toString. The nested Builder collects the flag, and build() passes it to the concrete subclass
 * constructor. The Builder keeps the flag boxed, so a flag that was never set stays null and
 * build() can reject it.
 */
package de.dranonor.hw.fido2;

abstract class $AutoValue_Fido2SecurityKeyConnectionModeConfig extends Fido2SecurityKeyConnectionModeConfig {

  private final boolean forceU2f;

  $AutoValue_Fido2SecurityKeyConnectionModeConfig(
      boolean forceU2f) {
    this.forceU2f = forceU2f;
  }

  @Override
  public boolean isForceU2f() {
    return forceU2f;
  }

  @Override
  public String toString() {
    return "Fido2SecurityKeyConnectionModeConfig{"
        + "forceU2f=" + forceU2f
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any Fido2SecurityKeyConnectionModeConfig through its accessor, not only this class,
    // so other implementations with the same flag compare equal.
    if (o instanceof Fido2SecurityKeyConnectionModeConfig) {
      Fido2SecurityKeyConnectionModeConfig that = (Fido2SecurityKeyConnectionModeConfig) o;
      return (this.forceU2f == that.isForceU2f());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= forceU2f ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends Fido2SecurityKeyConnectionModeConfig.Builder {
    /**
     * Boxed so that null means setForceU2f was never called.
     */
    private Boolean forceU2f;
    Builder() {
    }
    @Override
    public Fido2SecurityKeyConnectionModeConfig.Builder setForceU2f(boolean forceU2f) {
      this.forceU2f = forceU2f;
      return this;
    }
    @Override
    public Fido2SecurityKeyConnectionModeConfig build() {
      // Collects the names of unset properties. With only one property, the message is "Missing
      // required properties: forceU2f".
      String missing = "";
      if (forceU2f == null) {
        missing += " forceU2f";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Fido2SecurityKeyConnectionModeConfig(
          forceU2f);
    }
  }

}
