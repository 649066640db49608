package de.dranonor.hw.fido2.internal.webauthn;

import android.os.Parcelable;

/**
 * A WebAuthn operation for the dialog to run: PublicKeyCredentialCreate or PublicKeyCredentialGet.
 * Parcelable so that it can travel in the dialog fragment's arguments.
 */
public abstract class WebauthnCommand implements Parcelable {
}
