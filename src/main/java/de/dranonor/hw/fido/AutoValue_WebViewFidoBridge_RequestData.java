/*
 * Makes RequestData a Parcelable: writeToParcel flattens type and requestId, and CREATOR rebuilds
 * an instance by reading them back in the same order.
 */
package de.dranonor.hw.fido;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_WebViewFidoBridge_RequestData extends $AutoValue_WebViewFidoBridge_RequestData {

    public static final Parcelable.Creator<AutoValue_WebViewFidoBridge_RequestData> CREATOR
            = new Parcelable.Creator<AutoValue_WebViewFidoBridge_RequestData>() {
        @Override
        public AutoValue_WebViewFidoBridge_RequestData createFromParcel(Parcel in) {
            // The int read here is the null flag written by writeToParcel: 0 means a long follows,
            // and any other value yields a null requestId.
            return new AutoValue_WebViewFidoBridge_RequestData(in.readString(),
                    in.readInt() == 0 ? in.readLong() : null);
        }

        @Override
        public AutoValue_WebViewFidoBridge_RequestData[] newArray(int size) {
            return new AutoValue_WebViewFidoBridge_RequestData[size];
        }
    };

    AutoValue_WebViewFidoBridge_RequestData(
            String type,
            Long requestId) {
        super(type, requestId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getType());
        // A flag comes before the optional long because writeLong takes a primitive long.
        // requestId 7 is written as type, 0, 7, while null is written as type, 1.
        if (getRequestId() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeLong(getRequestId());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
