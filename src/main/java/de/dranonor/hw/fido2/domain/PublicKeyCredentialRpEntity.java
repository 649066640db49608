/*
 * Relying-party value with an id-first factory.
 */
package de.dranonor.hw.fido2.domain;

import android.os.Parcelable;

/**
 * The relying party. All three values may be null.
 */
abstract public class PublicKeyCredentialRpEntity implements Parcelable {
    abstract public String name();

    abstract public String icon();

    abstract public String id();

    /**
     * Takes the values in WebAuthn order (id first) and hands them to the implementation in its
     * own order (name, icon, id).
     */
    public static PublicKeyCredentialRpEntity create(final String id, final String name, final String icon) {
        // All three parameters are Strings, so swapping their positions here would compile and
        // silently mix up the fields.
        return new AutoValue_PublicKeyCredentialRpEntity(name, icon, id);
    }
}
