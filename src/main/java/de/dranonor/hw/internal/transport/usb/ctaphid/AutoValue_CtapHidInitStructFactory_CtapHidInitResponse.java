/*
 * Immutable value holding the reply to a channel-initialization request: a 32-bit channel id plus
 * five single-byte version and capability fields. The constructor sets every field once, the
 * package-private accessors read them back, and equality, hashing and the text form each cover all
 * six fields.
 */
package de.dranonor.hw.internal.transport.usb.ctaphid;

final class AutoValue_CtapHidInitStructFactory_CtapHidInitResponse extends CtapHidInitStructFactory.CtapHidInitResponse {

  private final int channelId;

  private final byte versionInterface;

  private final byte versionMajor;

  private final byte versionMinor;

  private final byte versionBuild;

  private final byte capabilityFlags;

  AutoValue_CtapHidInitStructFactory_CtapHidInitResponse(
      int channelId,
      byte versionInterface,
      byte versionMajor,
      byte versionMinor,
      byte versionBuild,
      byte capabilityFlags) {
    // Values are stored as given, with no range check, so any int or byte is accepted.
    this.channelId = channelId;
    this.versionInterface = versionInterface;
    this.versionMajor = versionMajor;
    this.versionMinor = versionMinor;
    this.versionBuild = versionBuild;
    this.capabilityFlags = capabilityFlags;
  }

  @Override
  int channelId() {
    return channelId;
  }

  @Override
  byte versionInterface() {
    return versionInterface;
  }

  @Override
  byte versionMajor() {
    return versionMajor;
  }

  @Override
  byte versionMinor() {
    return versionMinor;
  }

  @Override
  byte versionBuild() {
    return versionBuild;
  }

  @Override
  byte capabilityFlags() {
    return capabilityFlags;
  }

  @Override
  public String toString() {
    // Bytes print as signed decimals, so a raw 0xFF flag byte appears as -1.
    return "CtapHidInitResponse{"
        + "channelId=" + channelId + ", "
        + "versionInterface=" + versionInterface + ", "
        + "versionMajor=" + versionMajor + ", "
        + "versionMinor=" + versionMinor + ", "
        + "versionBuild=" + versionBuild + ", "
        + "capabilityFlags=" + capabilityFlags
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any instance of the parent type is compared through its accessors, so another subclass
    // holding the same six values counts as equal.
    if (o instanceof CtapHidInitStructFactory.CtapHidInitResponse) {
      CtapHidInitStructFactory.CtapHidInitResponse that = (CtapHidInitStructFactory.CtapHidInitResponse) o;
      return this.channelId == that.channelId()
          && this.versionInterface == that.versionInterface()
          && this.versionMajor == that.versionMajor()
          && this.versionMinor == that.versionMinor()
          && this.versionBuild == that.versionBuild()
          && this.capabilityFlags == that.capabilityFlags();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003, then XORs in the next field, with int overflow wrapping
    // silently. For channelId 5: 1 * 1000003 = 1000003, and 1000003 ^ 5 = 1000006. Byte fields are
    // sign-extended first, so 0x80 is mixed in as -128.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= channelId;
    h$ *= 1000003;
    h$ ^= versionInterface;
    h$ *= 1000003;
    h$ ^= versionMajor;
    h$ *= 1000003;
    h$ ^= versionMinor;
    h$ *= 1000003;
    h$ ^= versionBuild;
    h$ *= 1000003;
    h$ ^= capabilityFlags;
    return h$;
  }

}
