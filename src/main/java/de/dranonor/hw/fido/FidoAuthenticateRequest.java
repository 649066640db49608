/*
 * Read-only inputs for one U2F sign: app id, facet id, challenge, the registered key handles, and
 * a custom-data Parcelable.
 */
package de.dranonor.hw.fido;

import android.os.Parcelable;

import java.util.List;

/**
 * A U2F authenticate (sign) request.
 */
public abstract class FidoAuthenticateRequest {
    public abstract String getAppId();

    public abstract String getFacetId();

    public abstract String getChallenge();

    public abstract List<byte[]> getKeyHandles();

    public abstract Parcelable getCustomDataParcelable();
}
