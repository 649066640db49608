/*
 * An immutable type and algorithm pair with hand-written value semantics and Parcelable support.
 * Both createSingle and CREATOR go through the private constructor's null checks, so every
 * instance has both fields set, including one read from a Parcel. On the wire the type travels as
 * its constant name and alg as its integer COSE identifier.
 */
package de.dranonor.hw.fido2.domain;

import android.os.Parcel;
import android.os.Parcelable;

import de.dranonor.hw.fido2.internal.cose.CoseIdentifiers;

/**
 * One acceptable credential type and COSE algorithm for a new credential. Both are required.
 */
public final class PublicKeyCredentialParameters implements Parcelable {
    private final PublicKeyCredentialType type;
    private final CoseIdentifiers.CoseAlg alg;

    private PublicKeyCredentialParameters(PublicKeyCredentialType type, CoseIdentifiers.CoseAlg alg) {
        if (type == null) {
            throw new NullPointerException("Null type");
        }
        if (alg == null) {
            throw new NullPointerException("Null alg");
        }
        this.type = type;
        this.alg = alg;
    }

    public static PublicKeyCredentialParameters createSingle(PublicKeyCredentialType type, CoseIdentifiers.CoseAlg alg) {
        return new PublicKeyCredentialParameters(type, alg);
    }

    public PublicKeyCredentialType type() {
        return type;
    }

    public CoseIdentifiers.CoseAlg alg() {
        return alg;
    }

    @Override
    public String toString() {
        return "PublicKeyCredentialParameters{type=" + type + ", alg=" + alg + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof PublicKeyCredentialParameters) {
            PublicKeyCredentialParameters that = (PublicKeyCredentialParameters) o;
            // Both fields are enums, so equals is identity; no null check is needed because the
            // constructor rejects nulls.
            return type.equals(that.type) && alg.equals(that.alg);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starting at 1, the first multiply gives 1000003; each field is then XORed in and
        // multiplied again. Enum hash codes are identity-based, so results differ between runs but
        // always agree for equal objects within one.
        int h = 1;
        h *= 1000003;
        h ^= type.hashCode();
        h *= 1000003;
        h ^= alg.hashCode();
        return h;
    }

    public static final Creator<PublicKeyCredentialParameters> CREATOR = new Creator<PublicKeyCredentialParameters>() {
        @Override
        public PublicKeyCredentialParameters createFromParcel(Parcel in) {
            // Mirrors writeToParcel: the type's constant name, then the COSE identifier.
            return new PublicKeyCredentialParameters(
                    PublicKeyCredentialType.valueOf(in.readString()),
                    CoseIdentifiers.CoseAlg.fromIdentifier(in.readInt()));
        }

        @Override
        public PublicKeyCredentialParameters[] newArray(int size) {
            return new PublicKeyCredentialParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // name() gives PUBLIC_KEY, while toString() would give public-key; the reader restores the
        // type with valueOf, which needs the constant name.
        dest.writeString(type.name());
        dest.writeInt(alg.getIdentifier());
    }
}
