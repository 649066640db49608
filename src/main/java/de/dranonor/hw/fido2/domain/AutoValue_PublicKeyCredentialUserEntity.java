/*
 * Makes the user entity Parcelable so it can travel through an Android Parcel. writeToParcel and
 * createFromParcel must handle the same fields in the same order: name, icon, id, displayName.
 */
package de.dranonor.hw.fido2.domain;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_PublicKeyCredentialUserEntity extends $AutoValue_PublicKeyCredentialUserEntity {

  public static final Parcelable.Creator<AutoValue_PublicKeyCredentialUserEntity> CREATOR
      = new Parcelable.Creator<AutoValue_PublicKeyCredentialUserEntity>() {
    @Override
    public AutoValue_PublicKeyCredentialUserEntity createFromParcel(Parcel in) {
      // Each optional string is preceded by an int flag, where 0 means a string follows and 1
      // means null. The id has no flag because the constructor never allows it to be null.
      return new AutoValue_PublicKeyCredentialUserEntity(
          in.readInt() == 0 ? in.readString() : null, 
          in.readInt() == 0 ? in.readString() : null, 
          in.createByteArray(), 
          in.readInt() == 0 ? in.readString() : null);
    }

    @Override
    public AutoValue_PublicKeyCredentialUserEntity[] newArray(int size) {
      return new AutoValue_PublicKeyCredentialUserEntity[size];
    }
  };

  AutoValue_PublicKeyCredentialUserEntity(
      String name,
      String icon,
      byte[] id,
      String displayName) {
    super(name, icon, id, displayName);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    if (name() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(name());
    }
    if (icon() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(icon());
    }
    dest.writeByteArray(id());
    if (displayName() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(displayName());
    }
  }

  @Override
  public int describeContents() {
    // Returns 0 because no file descriptors are written into the parcel.
    return 0;
  }

}
