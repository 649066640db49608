/*
 * User-account value with an id-first factory.
 */
package de.dranonor.hw.fido2.domain;

import android.os.Parcelable;

/**
 * The user account. Only id is required; name, icon and displayName may be null.
 */
abstract public class PublicKeyCredentialUserEntity implements Parcelable {
    abstract public String name();

    abstract public String icon();

    abstract public byte[] id();

    abstract public String displayName();

    /**
     * Takes the values in WebAuthn order (id first) and hands them to the implementation in its
     * own order (name, icon, id, displayName). Throws NullPointerException for a null id.
     */
    public static PublicKeyCredentialUserEntity create(final byte[] id, final String name,
                                                       final String displayName, final String icon) {
        // name, displayName and icon are all Strings, and displayName moves from second to last
        // here, so a swap would compile unnoticed.
        return new AutoValue_PublicKeyCredentialUserEntity(name, icon, id, displayName);
    }
}
