/*
 * Immutable pair of a version string and a challenge string, both required; equals and hashCode
 * use both fields, so two instances with the same version and challenge are interchangeable as map
 * keys.
 */
package de.dranonor.hw.fido.internal.jsapi;

final class AutoValue_U2fRegisterRequest_RegisterRequest extends U2fRegisterRequest.RegisterRequest {

  private final String version;
  private final String challenge;

  AutoValue_U2fRegisterRequest_RegisterRequest(
      String version,
      String challenge) {
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
    if (challenge == null) {
      throw new NullPointerException("Null challenge");
    }
    this.challenge = challenge;
  }

  @Override
  public String version() {
    return version;
  }

  @Override
  public String challenge() {
    return challenge;
  }

  @Override
  public String toString() {
    return "RegisterRequest{"
        + "version=" + version + ", "
        + "challenge=" + challenge
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof U2fRegisterRequest.RegisterRequest) {
      U2fRegisterRequest.RegisterRequest that = (U2fRegisterRequest.RegisterRequest) o;
      return (this.version.equals(that.version()))
           && (this.challenge.equals(that.challenge()));
    }
    return false;
  }

  /**
   * Worked case: if version's hash were 97, the value goes 1, then 1000003, then 1000003 XOR 97 =
   * 999970, then 999970 times 1000003 with int wraparound, and finally challenge's hash is XORed
   * in.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= challenge.hashCode();
    return h$;
  }

}
