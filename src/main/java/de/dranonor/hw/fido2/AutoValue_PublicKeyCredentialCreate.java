/*
 * Adds Android Parcelable support. writeToParcel writes the fields in a fixed order, and CREATOR
 * reads them back in that same order, rebuilding the object through the null-checking constructor.
 * The optional clientPin is preceded by an int marker: 1 means null with no string following, and
 * 0 means a string follows. lastAttemptOk is written as the int 1 or 0.
 */
package de.dranonor.hw.fido2;

import android.os.Parcel;
import android.os.Parcelable;

import de.dranonor.hw.fido2.domain.create.PublicKeyCredentialCreationOptions;

final class AutoValue_PublicKeyCredentialCreate extends $AutoValue_PublicKeyCredentialCreate {

  AutoValue_PublicKeyCredentialCreate(
      String origin,
      PublicKeyCredentialCreationOptions options,
      String androidPackageName,
      String clientPin,
      boolean lastAttemptOk) {
    super(origin, options, androidPackageName, clientPin, lastAttemptOk);
  }

  public static final Parcelable.Creator<AutoValue_PublicKeyCredentialCreate> CREATOR
      = new Parcelable.Creator<AutoValue_PublicKeyCredentialCreate>() {
    @Override
    public AutoValue_PublicKeyCredentialCreate createFromParcel(Parcel in) {
      // Java evaluates arguments left to right, so the reads follow the write order. With a null
      // PIN and lastAttemptOk true, the tail is 1, 1: the first readInt is not 0, giving null, and
      // the next reads 1, giving true.
      return new AutoValue_PublicKeyCredentialCreate(
          in.readString(),
          (PublicKeyCredentialCreationOptions) in.readParcelable(PublicKeyCredentialCreate.class.getClassLoader()),
          in.readString(),
          (in.readInt() == 0) ? in.readString() : null,
          in.readInt() == 1);
    }

    @Override
    public AutoValue_PublicKeyCredentialCreate[] newArray(int size) {
      return new AutoValue_PublicKeyCredentialCreate[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(origin());
    dest.writeParcelable(options(), flags);
    dest.writeString(androidPackageName());
    // The marker must come before the string, because the reader decides from it whether a string
    // follows.
    if (clientPin() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      dest.writeString(clientPin());
    }
    dest.writeInt(lastAttemptOk() ? 1 : 0);
  }

  @Override
  public int describeContents() {
    // 0 means the parcel carries no special objects such as file descriptors.
    return 0;
  }
}
