/*
 * Makes the options an Android Parcelable. writeToParcel writes the five fields in a fixed order,
 * and CREATOR reads them back in that same order to rebuild the object. Each nullable field is
 * preceded by an int flag: 0 means a value follows, and 1 means null with nothing following.
 */
package de.dranonor.hw.fido.ui;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("all")
final class AutoValue_FidoDialogOptions extends $AutoValue_FidoDialogOptions {

    AutoValue_FidoDialogOptions(String title, Long timeoutSeconds, boolean preventScreenshots, int theme, boolean showSdkLogo) {
        super(title, timeoutSeconds, preventScreenshots, theme, showSdkLogo);
    }

    public static final Parcelable.Creator<AutoValue_FidoDialogOptions> CREATOR = new Parcelable.Creator<AutoValue_FidoDialogOptions>() {
        @Override
        public AutoValue_FidoDialogOptions createFromParcel(Parcel in) {
            // Reads must stay in exactly the order writeToParcel uses. For a nonzero flag, no
            // value is read and the field becomes null.
            String title = (in.readInt() == 0) ? in.readString() : null;
            Long timeoutSeconds = (in.readInt() == 0) ? in.readLong() : null;
            // Only the int 1 gives true, which matches the 1 or 0 that writeToParcel writes.
            boolean preventScreenshots = in.readInt() == 1;
            int theme = in.readInt();
            boolean showSdkLogo = in.readInt() == 1;

            return new AutoValue_FidoDialogOptions(title, timeoutSeconds, preventScreenshots, theme, showSdkLogo);
        }

        @Override
        public AutoValue_FidoDialogOptions[] newArray(int size) {
            return new AutoValue_FidoDialogOptions[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (getTitle() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(getTitle());
        }
        if (getTimeoutSeconds() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeLong(getTimeoutSeconds());
        }
        // Booleans travel as ints, and theme is written as its raw value.
        dest.writeInt(getPreventScreenshots() ? 1 : 0);
        dest.writeInt(getTheme());
        dest.writeInt(getShowSdkLogo() ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // Returns no special content flags for this parcel.
        return 0;
    }
}
