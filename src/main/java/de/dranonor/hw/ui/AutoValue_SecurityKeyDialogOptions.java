/*
 * Adds Android Parcelable support to the dialog options. writeToParcel writes the fields in a
 * fixed order, and CREATOR reads them back in exactly that order. Each nullable field is preceded
 * by an int flag, booleans become 1 or 0, and the enums travel as their name strings.
 */
package de.dranonor.hw.ui;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_SecurityKeyDialogOptions extends $AutoValue_SecurityKeyDialogOptions {

    public static final Parcelable.Creator<AutoValue_SecurityKeyDialogOptions> CREATOR
            = new Parcelable.Creator<AutoValue_SecurityKeyDialogOptions>() {
        @Override
        public AutoValue_SecurityKeyDialogOptions createFromParcel(Parcel in) {
            // Java evaluates constructor arguments from left to right, so these reads happen in
            // the same order as the writes in writeToParcel. A flag of 0 means the value follows,
            // and any other flag yields null. valueOf throws IllegalArgumentException if the
            // stored name matches no constant.
            return new AutoValue_SecurityKeyDialogOptions(
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readInt() : null,
                    in.readInt() == 0 ? in.readInt() : null,
                    in.readInt() == 1,
                    in.readInt() == 1,
                    SecurityKeyDialogOptions.PinMode.valueOf(in.readString()),
                    SecurityKeyDialogOptions.FormFactor.valueOf(in.readString()),
                    in.readInt() == 1,
                    in.readInt(),
                    in.readInt() == 1,
                    in.readInt() == 1
            );
        }

        @Override
        public AutoValue_SecurityKeyDialogOptions[] newArray(int size) {
            return new AutoValue_SecurityKeyDialogOptions[size];
        }
    };

    AutoValue_SecurityKeyDialogOptions(String title, Integer pinLength, Integer pukLength, boolean preventScreenshots, boolean showReset, PinMode pinMode, FormFactor formFactor, boolean allowKeyboard, int theme, boolean showSdkLogo, boolean scramblePinLayout) {
        super(title, pinLength, pukLength, preventScreenshots, showReset, pinMode, formFactor, allowKeyboard, theme, showSdkLogo, scramblePinLayout);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The flag 1 marks a null title and nothing else is written for it. A flag of 0 is
        // followed by the string itself.
        if (getTitle() == null) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
            out.writeString(getTitle());
        }
        if (getPinLength() == null) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
            // The Integer is unboxed here, which is safe only because the null case was handled by
            // the branch above.
            out.writeInt(getPinLength());
        }
        if (getPukLength() == null) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
            out.writeInt(getPukLength());
        }
        out.writeInt(getPreventScreenshots() ? 1 : 0);
        out.writeInt(getShowReset() ? 1 : 0);
        // The enum is stored by name, so renaming a constant breaks reading parcels written under
        // the old name.
        out.writeString(getPinMode().name());
        out.writeString(getFormFactor().name());
        out.writeInt(getAllowKeyboard() ? 1 : 0);
        out.writeInt(getTheme());
        out.writeInt(getShowSdkLogo() ? 1 : 0);
        out.writeInt(getScramblePinLayout() ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // Returns 0, so no special contents such as file descriptors are declared for this parcel.
        return 0;
    }
}
