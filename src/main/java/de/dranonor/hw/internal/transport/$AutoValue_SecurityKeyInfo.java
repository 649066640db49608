/*
 * Holds a security key's transport, key type, fingerprints, AID, user id, URL, two verify retry
 * counters and a lifecycle-management flag in final fields, and compares instances by value. The
 * constructor rejects a null transport, key type or fingerprint list but accepts null for AID,
 * user id and URL. equals and hashCode walk the same nine fields in the same order, so the two
 * stay consistent.
 */
package de.dranonor.hw.internal.transport;

import java.util.Arrays;
import java.util.List;

abstract class $AutoValue_SecurityKeyInfo extends SecurityKeyInfo {

  private final TransportType getTransportType;

  private final SecurityKeyType getSecurityKeyType;

  private final List<byte[]> getFingerprints;

  /**
   * May be null; it is compared and hashed by content through Arrays rather than by array
   * identity.
   */
  private final byte[] getAid;

  /**
   * May be null, like the URL below; two nulls count as equal.
   */
  private final String getUserId;

  private final String getUrl;

  private final int getVerifyRetries;

  private final int getVerifyAdminRetries;

  private final boolean hasLifeCycleManagement;

  $AutoValue_SecurityKeyInfo(
      TransportType getTransportType,
      SecurityKeyType getSecurityKeyType,
      List<byte[]> getFingerprints,
      byte[] getAid,
      String getUserId,
      String getUrl,
      int getVerifyRetries,
      int getVerifyAdminRetries,
      boolean hasLifeCycleManagement) {
    // Only these three fields are checked for null, because equals and hashCode call methods on
    // them without a null guard.
    if (getTransportType == null) {
      throw new NullPointerException("Null getTransportType");
    }
    this.getTransportType = getTransportType;
    if (getSecurityKeyType == null) {
      throw new NullPointerException("Null getSecurityKeyType");
    }
    this.getSecurityKeyType = getSecurityKeyType;
    if (getFingerprints == null) {
      throw new NullPointerException("Null getFingerprints");
    }
    this.getFingerprints = getFingerprints;
    this.getAid = getAid;
    this.getUserId = getUserId;
    this.getUrl = getUrl;
    this.getVerifyRetries = getVerifyRetries;
    this.getVerifyAdminRetries = getVerifyAdminRetries;
    this.hasLifeCycleManagement = hasLifeCycleManagement;
  }

  @Override
  public TransportType getTransportType() {
    return getTransportType;
  }

  @Override
  public SecurityKeyType getSecurityKeyType() {
    return getSecurityKeyType;
  }

  @Override
  public List<byte[]> getFingerprints() {
    return getFingerprints;
  }

  @Override
  public byte[] getAid() {
    return getAid;
  }

  @Override
  public String getUserId() {
    return getUserId;
  }

  @Override
  public String getUrl() {
    return getUrl;
  }

  @Override
  public int getVerifyRetries() {
    return getVerifyRetries;
  }

  @Override
  public int getVerifyAdminRetries() {
    return getVerifyAdminRetries;
  }

  @Override
  public boolean hasLifeCycleManagement() {
    return hasLifeCycleManagement;
  }

  @Override
  public String toString() {
    return "SecurityKeyInfo{"
        + "getTransportType=" + getTransportType + ", "
        + "getSecurityKeyType=" + getSecurityKeyType + ", "
        + "getFingerprints=" + getFingerprints + ", "
        + "getAid=" + Arrays.toString(getAid) + ", "
        + "getUserId=" + getUserId + ", "
        + "getUrl=" + getUrl + ", "
        + "getVerifyRetries=" + getVerifyRetries + ", "
        + "getVerifyAdminRetries=" + getVerifyAdminRetries + ", "
        + "hasLifeCycleManagement=" + hasLifeCycleManagement
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any SecurityKeyInfo can compare equal, not just this class, because the other side is read
    // through its accessors.
    if (o instanceof SecurityKeyInfo) {
      SecurityKeyInfo that = (SecurityKeyInfo) o;
      // For the AID, the field is read directly when the other object is this class, otherwise
      // through getAid(); Arrays.equals also treats two null arrays as equal.
      return (this.getTransportType.equals(that.getTransportType()))
           && (this.getSecurityKeyType.equals(that.getSecurityKeyType()))
           && (this.getFingerprints.equals(that.getFingerprints()))
           && (Arrays.equals(this.getAid, (o instanceof $AutoValue_SecurityKeyInfo) ? (($AutoValue_SecurityKeyInfo) o).getAid : that.getAid()))
           && ((this.getUserId == null) ? (that.getUserId() == null) : this.getUserId.equals(that.getUserId()))
           && ((this.getUrl == null) ? (that.getUrl() == null) : this.getUrl.equals(that.getUrl()))
           && (this.getVerifyRetries == that.getVerifyRetries())
           && (this.getVerifyAdminRetries == that.getVerifyAdminRetries())
           && (this.hasLifeCycleManagement == that.hasLifeCycleManagement());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field, multiplies by 1000003 and then XORs in that field's hash.
    // After the first field h$ is 1000003 ^ the transport's hash, and int overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= getTransportType.hashCode();
    h$ *= 1000003;
    h$ ^= getSecurityKeyType.hashCode();
    h$ *= 1000003;
    h$ ^= getFingerprints.hashCode();
    h$ *= 1000003;
    h$ ^= Arrays.hashCode(getAid);
    h$ *= 1000003;
    // A null string adds 0, which matches equals treating two nulls as equal.
    h$ ^= (getUserId == null) ? 0 : getUserId.hashCode();
    h$ *= 1000003;
    h$ ^= (getUrl == null) ? 0 : getUrl.hashCode();
    h$ *= 1000003;
    // int counters are XORed in directly as their own value, e.g. 3 retries XORs in 3.
    h$ ^= getVerifyRetries;
    h$ *= 1000003;
    h$ ^= getVerifyAdminRetries;
    h$ *= 1000003;
    // Uses 1231 for true and 1237 for false, the same values as Boolean.hashCode.
    h$ ^= hasLifeCycleManagement ? 1231 : 1237;
    return h$;
  }

}
