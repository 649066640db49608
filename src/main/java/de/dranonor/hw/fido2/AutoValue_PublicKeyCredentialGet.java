/*
 * Parcelable form of the assertion input. Fields are written and read as origin, package name,
 * options, then the clientPin marker and optional string, then lastAttemptOk as 1 or 0. Reading
 * and writing must keep this exact order. A marker of 0 means a PIN string follows, and 1 means
 * the PIN is null.
 */
package de.dranonor.hw.fido2;

import android.os.Parcel;
import android.os.Parcelable;

import de.dranonor.hw.fido2.domain.get.PublicKeyCredentialRequestOptions;

final class AutoValue_PublicKeyCredentialGet extends $AutoValue_PublicKeyCredentialGet {

  AutoValue_PublicKeyCredentialGet(
      String origin,
      String androidPackageName,
      PublicKeyCredentialRequestOptions options,
      String clientPin,
      boolean lastAttemptOk) {
    super(origin, androidPackageName, options, clientPin, lastAttemptOk);
  }

  public static final Parcelable.Creator<AutoValue_PublicKeyCredentialGet> CREATOR
      = new Parcelable.Creator<AutoValue_PublicKeyCredentialGet>() {
    @Override
    public AutoValue_PublicKeyCredentialGet createFromParcel(Parcel in) {
      // Read order must match writeToParcel. The second readString is the package name, not the
      // options, which arrive as a Parcelable.
      return new AutoValue_PublicKeyCredentialGet(
          in.readString(),
          in.readString(),
          (PublicKeyCredentialRequestOptions) in.readParcelable(PublicKeyCredentialGet.class.getClassLoader()),
          (in.readInt() == 0) ? in.readString() : null,
          in.readInt() == 1);
    }

    @Override
    public AutoValue_PublicKeyCredentialGet[] newArray(int size) {
      return new AutoValue_PublicKeyCredentialGet[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(origin());
    dest.writeString(androidPackageName());
    dest.writeParcelable(options(), flags);
    // Writes 1 alone for a null PIN. Otherwise it writes 0 and then the string.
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
    return 0;
  }
}
