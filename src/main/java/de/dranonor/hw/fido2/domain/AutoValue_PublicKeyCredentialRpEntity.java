/*
 * Parcels a PublicKeyCredentialRpEntity as three flagged strings in the order name, icon, id;
 * CREATOR rebuilds the entity from them.
 */
package de.dranonor.hw.fido2.domain;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_PublicKeyCredentialRpEntity extends $AutoValue_PublicKeyCredentialRpEntity {

  public static final Parcelable.Creator<AutoValue_PublicKeyCredentialRpEntity> CREATOR
      = new Parcelable.Creator<AutoValue_PublicKeyCredentialRpEntity>() {
    @Override
    public AutoValue_PublicKeyCredentialRpEntity createFromParcel(Parcel in) {
      // Reads must mirror writeToParcel exactly: name, icon, id. Flag 0 means a string follows,
      // and 1 means null with nothing following.
      return new AutoValue_PublicKeyCredentialRpEntity(
          in.readInt() == 0 ? in.readString() : null,
          in.readInt() == 0 ? in.readString() : null,
          in.readInt() == 0 ? in.readString() : null);
    }

    @Override
    public AutoValue_PublicKeyCredentialRpEntity[] newArray(int size) {
      return new AutoValue_PublicKeyCredentialRpEntity[size];
    }
  };

  AutoValue_PublicKeyCredentialRpEntity(
      String name,
      String icon,
      String id) {
    super(name, icon, id);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Example: name "a", icon null and id "b" write 0, "a", 1, 0, "b". The reader's three
    // ternaries consume exactly that and give the same null back.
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
    // id uses the same flag scheme, so all three fields survive a round trip as null.
    if (id() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(id());
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

}
