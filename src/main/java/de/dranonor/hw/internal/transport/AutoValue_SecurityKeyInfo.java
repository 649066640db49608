/*
 * Adds Android Parcelable support: writeToParcel writes the fields in a fixed order, and CREATOR
 * reads them back in that same order to build a new instance. Each nullable field (AID, user id,
 * URL) is preceded by an int flag: 0 means a value follows, 1 means null and nothing follows.
 */
package de.dranonor.hw.internal.transport;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

final class AutoValue_SecurityKeyInfo extends $AutoValue_SecurityKeyInfo {
  public static final Parcelable.Creator<AutoValue_SecurityKeyInfo> CREATOR =
      new Parcelable.Creator<AutoValue_SecurityKeyInfo>() {
        @Override
        public AutoValue_SecurityKeyInfo createFromParcel(Parcel in) {
          // Enums are restored with valueOf on the written name, so renaming a constant makes
          // reading an older parcel throw IllegalArgumentException.
          return new AutoValue_SecurityKeyInfo(
              SecurityKeyInfo.TransportType.valueOf(in.readString()),
              SecurityKeyInfo.SecurityKeyType.valueOf(in.readString()),
              in.readArrayList(SecurityKeyInfo.class.getClassLoader()),
              in.readInt() == 0 ? in.createByteArray() : null,
              in.readInt() == 0 ? in.readString() : null,
              in.readInt() == 0 ? in.readString() : null,
              in.readInt(),
              in.readInt(),
              in.readInt() == 1);
        }

        @Override
        public AutoValue_SecurityKeyInfo[] newArray(int size) {
          return new AutoValue_SecurityKeyInfo[size];
        }
      };

  AutoValue_SecurityKeyInfo(
      TransportType getTransportType,
      SecurityKeyType getSecurityKeyType,
      List<byte[]> getFingerprints,
      byte[] getAid,
      String getUserId,
      String getUrl,
      int getVerifyRetries,
      int getVerifyAdminRetries,
      boolean hasLifeCycleManagement) {
    super(
        getTransportType,
        getSecurityKeyType,
        getFingerprints,
        getAid,
        getUserId,
        getUrl,
        getVerifyRetries,
        getVerifyAdminRetries,
        hasLifeCycleManagement);
  }

  @Override
  public int describeContents() {
    // Returns 0 because no file descriptors are written.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match createFromParcel exactly; a new field has to go at the same
    // position on both sides.
    dest.writeString(getTransportType().name());
    dest.writeString(getSecurityKeyType().name());
    dest.writeList(getFingerprints());
    // For example, a null AID writes only the int 1, while a 3-byte AID writes 0 followed by the
    // array.
    if (getAid() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeByteArray(getAid());
    }
    if (getUserId() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(getUserId());
    }
    if (getUrl() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(getUrl());
    }
    dest.writeInt(getVerifyRetries());
    dest.writeInt(getVerifyAdminRetries());
    dest.writeInt(hasLifeCycleManagement() ? 1 : 0);
  }
}
