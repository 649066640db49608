/*
 * Read-only registration result: raw response bytes, client data and custom data.
 */
package de.dranonor.hw.fido;

import android.os.Parcelable;

/**
 * The result of a U2F register request.
 */
public abstract class FidoRegisterResponse {
    public abstract byte[] getBytes();

    public abstract String getClientData();

    public abstract Parcelable getCustomDataParcelable();
}
