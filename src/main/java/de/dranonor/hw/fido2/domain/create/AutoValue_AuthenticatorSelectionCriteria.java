/*
 * Parcels AuthenticatorSelectionCriteria as a flagged attachment name, an int for
 * requireResidentKey, then the user-verification name; CREATOR reads the same sequence back.
 */
package de.dranonor.hw.fido2.domain.create;

import android.os.Parcel;
import android.os.Parcelable;

import de.dranonor.hw.fido2.domain.UserVerificationRequirement;

final class AutoValue_AuthenticatorSelectionCriteria extends $AutoValue_AuthenticatorSelectionCriteria {

  public static final Parcelable.Creator<AutoValue_AuthenticatorSelectionCriteria> CREATOR
      = new Parcelable.Creator<AutoValue_AuthenticatorSelectionCriteria>() {
    @Override
    public AutoValue_AuthenticatorSelectionCriteria createFromParcel(Parcel in) {
      // Reads must mirror writeToParcel exactly: attachment flag and name, requireResidentKey,
      // userVerification name.
      return new AutoValue_AuthenticatorSelectionCriteria(
          in.readInt() == 0 ? AuthenticatorAttachment.valueOf(in.readString()) : null,
          in.readInt() == 1,
          UserVerificationRequirement.valueOf(in.readString()));
    }

    @Override
    public AutoValue_AuthenticatorSelectionCriteria[] newArray(int size) {
      return new AutoValue_AuthenticatorSelectionCriteria[size];
    }
  };

  AutoValue_AuthenticatorSelectionCriteria(
      AuthenticatorAttachment authenticatorAttachment,
      boolean requireResidentKey,
      UserVerificationRequirement userVerification) {
    super(authenticatorAttachment, requireResidentKey, userVerification);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Flag 1 means no attachment and no string follows, which matches the reader: it only reads a
    // name after a 0.
    if (authenticatorAttachment() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);
      // name() rather than toString(), since the reader uses valueOf and "cross-platform" is not a
      // constant name.
      dest.writeString(authenticatorAttachment().name());
    }
    // Example: a null attachment, resident key true and REQUIRED write 1, 1, "REQUIRED". The
    // reader treats only 1 as true.
    dest.writeInt(requireResidentKey() ? 1 : 0);
    // userVerification carries no null flag, because the constructor already rejects null.
    dest.writeString(userVerification().name());
  }

  @Override
  public int describeContents() {
    return 0;
  }

}
