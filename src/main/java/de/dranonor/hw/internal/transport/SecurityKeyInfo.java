/*
 * Describes a connected key by transport and application type plus the data read from it. It is
 * parcelable, so it can be placed in a Bundle or an Intent.
 */
package de.dranonor.hw.internal.transport;

import android.os.Parcelable;

import java.util.List;

/**
 * What is known about a connected security key.
 */
public abstract class SecurityKeyInfo implements Parcelable {
    public enum TransportType {
        USB,
        NFC
    }

    public enum SecurityKeyType {
        FIDO,
        OPENPGP
    }

    public abstract TransportType getTransportType();

    public abstract SecurityKeyType getSecurityKeyType();

    /**
     * A list with one byte array per fingerprint.
     */
    public abstract List<byte[]> getFingerprints();

    public abstract byte[] getAid();

    public abstract String getUserId();

    public abstract String getUrl();

    /**
     * The two retry counts are plain ints, so they are never null.
     */
    public abstract int getVerifyRetries();

    public abstract int getVerifyAdminRetries();

    public abstract boolean hasLifeCycleManagement();
}
