/*
 * Holds a device information response as an immutable set of six values. versions, extensions,
 * aaguid and options must not be null, pinProtocols may be null, and maxMsgSize is a primitive and
 * so always has a value. The lists are kept and returned by reference. equals calls equals
 * directly on the required fields because the constructor has already ruled out null for them.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.getInfo;

import java.util.List;

final class AutoValue_AuthenticatorGetInfoResponse extends AuthenticatorGetInfoResponse {

  private final List<String> versions;

  private final List<String> extensions;

  private final String aaguid;

  private final AuthenticatorOptions options;

  private final int maxMsgSize;

  private final List<Integer> pinProtocols;

  AutoValue_AuthenticatorGetInfoResponse(
      List<String> versions,
      List<String> extensions,
      String aaguid,
      AuthenticatorOptions options,
      int maxMsgSize,
      List<Integer> pinProtocols) {
    // The null checks run in field order, so the message names the first missing value.
    if (versions == null) {
      throw new NullPointerException("Null versions");
    }
    this.versions = versions;
    if (extensions == null) {
      throw new NullPointerException("Null extensions");
    }
    this.extensions = extensions;
    if (aaguid == null) {
      throw new NullPointerException("Null aaguid");
    }
    this.aaguid = aaguid;
    if (options == null) {
      throw new NullPointerException("Null options");
    }
    this.options = options;
    // maxMsgSize is taken as given; zero and negative values pass without any check.
    this.maxMsgSize = maxMsgSize;
    // pinProtocols is the only reference field allowed to be null.
    this.pinProtocols = pinProtocols;
  }

  @Override
  public List<String> versions() {
    return versions;
  }

  @Override
  public List<String> extensions() {
    return extensions;
  }

  @Override
  public String aaguid() {
    return aaguid;
  }

  @Override
  public AuthenticatorOptions options() {
    return options;
  }

  @Override
  public int maxMsgSize() {
    return maxMsgSize;
  }

  @Override
  public List<Integer> pinProtocols() {
    return pinProtocols;
  }

  @Override
  public String toString() {
    return "AuthenticatorGetInfoResponse{"
        + "versions=" + versions + ", "
        + "extensions=" + extensions + ", "
        + "aaguid=" + aaguid + ", "
        + "options=" + options + ", "
        + "maxMsgSize=" + maxMsgSize + ", "
        + "pinProtocols=" + pinProtocols
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AuthenticatorGetInfoResponse) {
      AuthenticatorGetInfoResponse that = (AuthenticatorGetInfoResponse) o;
      // List equality compares elements in order, so the same versions listed in a different order
      // do not match.
      return (this.versions.equals(that.versions()))
          && (this.extensions.equals(that.extensions()))
          && (this.aaguid.equals(that.aaguid()))
          && (this.options.equals(that.options()))
          && (this.maxMsgSize == that.maxMsgSize())
          && ((this.pinProtocols == null) ? (that.pinProtocols() == null) : this.pinProtocols.equals(that.pinProtocols()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.versions.hashCode();
    h *= 1000003;
    h ^= this.extensions.hashCode();
    h *= 1000003;
    h ^= this.aaguid.hashCode();
    h *= 1000003;
    h ^= this.options.hashCode();
    h *= 1000003;
    // The int is XORed in directly without any further mixing.
    h ^= this.maxMsgSize;
    h *= 1000003;
    h ^= (pinProtocols == null) ? 0 : this.pinProtocols.hashCode();
    return h;
  }

}
