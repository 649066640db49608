/*
 * Lets the dialog options be written to an Android Parcel and rebuilt from one, on top of the
 * value behaviour it inherits. writeToParcel and createFromParcel must handle the fields in the
 * same order and with the same encoding. A difference would make every later read pick up the
 * wrong value.
 */
package de.dranonor.hw.fido2.ui;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_WebauthnDialogOptions extends $AutoValue_WebauthnDialogOptions {

    AutoValue_WebauthnDialogOptions(
            String title,
            Long timeoutMs,
            boolean preventScreenshots,
            int theme,
            boolean forceU2f,
            FormFactor formFactor,
            boolean allowKeyboard,
            boolean allowSkipPin,
            boolean showSdkLogo,
            boolean scramblePinLayout) {
        super(title, timeoutMs, preventScreenshots, theme, forceU2f, formFactor, allowKeyboard, allowSkipPin, showSdkLogo, scramblePinLayout);
    }

    /**
     * Android looks up a public static field with exactly this name to recreate Parcelable
     * objects, so the name cannot change.
     */
    public static final Parcelable.Creator<AutoValue_WebauthnDialogOptions> CREATOR =
            new Parcelable.Creator<AutoValue_WebauthnDialogOptions>() {
                // Each value is read in the order writeToParcel writes it. FormFactor.valueOf
                // throws IllegalArgumentException if the stored name matches no constant.
                @Override
                public AutoValue_WebauthnDialogOptions createFromParcel(Parcel in) {
                    // A leading 0 marks a present nullable value, 1 marks null
                    return new AutoValue_WebauthnDialogOptions(
                            in.readInt() == 0 ? in.readString() : null,
                            in.readInt() == 0 ? in.readLong() : null,
                            in.readInt() == 1,
                            in.readInt(),
                            in.readInt() == 1,
                            FormFactor.valueOf(in.readString()),
                            in.readInt() == 1,
                            in.readInt() == 1,
                            in.readInt() == 1,
                            in.readInt() == 1
                    );
                }

                @Override
                public AutoValue_WebauthnDialogOptions[] newArray(int size) {
                    return new AutoValue_WebauthnDialogOptions[size];
                }
            };

    @Override
    public int describeContents() {
        // Returns 0 because none of the written values is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A marker int comes first so that a null title can be told apart from a present one,
        // since the reader checks this flag before reading a string.
        if (getTitle() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(getTitle());
        }
        // The timeout uses the same 1-for-null, 0-then-value scheme as the title, because a
        // primitive long cannot represent null.
        if (getTimeoutMs() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeLong(getTimeoutMs());
        }
        // Booleans are stored as 1 or 0 and read back by comparing with 1.
        dest.writeInt(getPreventScreenshots() ? 1 : 0);
        dest.writeInt(getTheme());
        dest.writeInt(isForceU2f() ? 1 : 0);
        // The form factor is stored by its constant name, which the reader turns back into the
        // constant with valueOf.
        dest.writeString(getFormFactor().name());
        dest.writeInt(getAllowKeyboard() ? 1 : 0);
        dest.writeInt(getAllowSkipPin() ? 1 : 0);
        dest.writeInt(getShowSdkLogo() ? 1 : 0);
        dest.writeInt(getScramblePinLayout() ? 1 : 0);
    }
}
