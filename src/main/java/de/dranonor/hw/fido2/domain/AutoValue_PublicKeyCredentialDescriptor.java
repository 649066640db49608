/*
 * Parcels a PublicKeyCredentialDescriptor. writeToParcel writes the type's constant name and the
 * id bytes, then a null flag for the transports list followed by its size and names; CREATOR reads
 * them back in the same order. Transports travel by constant name, USB rather than usb, and are
 * restored with valueOf.
 */
package de.dranonor.hw.fido2.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

final class AutoValue_PublicKeyCredentialDescriptor extends $AutoValue_PublicKeyCredentialDescriptor {

  public static final Parcelable.Creator<AutoValue_PublicKeyCredentialDescriptor> CREATOR
      = new Parcelable.Creator<AutoValue_PublicKeyCredentialDescriptor>() {
    @Override
    public AutoValue_PublicKeyCredentialDescriptor createFromParcel(Parcel in) {
      // Reads must mirror writeToParcel exactly: type name, id, then the transports list.
      PublicKeyCredentialType type = PublicKeyCredentialType.valueOf(in.readString());
      byte[] id = in.createByteArray();
      List<AuthenticatorTransport> transports = null;
      // 0 means a list follows. 1 leaves transports null, which stays distinct from an empty list.
      if (in.readInt() == 0) {
        int size = in.readInt();
        transports = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
          // A null name stands for a null element (a transport fromString did not know).
          String name = in.readString();
          transports.add(name == null ? null : AuthenticatorTransport.valueOf(name));
        }
      }
      return new AutoValue_PublicKeyCredentialDescriptor(type, id, transports);
    }

    @Override
    public AutoValue_PublicKeyCredentialDescriptor[] newArray(int size) {
      return new AutoValue_PublicKeyCredentialDescriptor[size];
    }
  };

  AutoValue_PublicKeyCredentialDescriptor(
      PublicKeyCredentialType type,
      byte[] id,
      List<AuthenticatorTransport> transports) {
    super(type, id, transports);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // type and id carry no null flag, because the constructor already rejects null for both.
    dest.writeString(type().name());
    dest.writeByteArray(id());
    if (transports() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeInt(transports().size());
      for (AuthenticatorTransport transport : transports()) {
        // Example: [USB, null] writes 0, 2, "USB", then a null string, and reads back as the same
        // two elements in order.
        dest.writeString(transport == null ? null : transport.name());
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

}
