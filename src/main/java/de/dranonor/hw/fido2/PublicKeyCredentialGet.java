/*
 * A WebAuthn get command holding the origin, the Android package name and the request options.
 * clientPin and lastAttemptOk start at null and false.
 */
package de.dranonor.hw.fido2;

import de.dranonor.hw.fido2.domain.get.PublicKeyCredentialRequestOptions;
import de.dranonor.hw.fido2.internal.webauthn.WebauthnCommand;

/**
 * Gets an assertion (WebAuthn get). clientPin is null until the user entered one.
 */
public abstract class PublicKeyCredentialGet extends WebauthnCommand {
    public abstract String origin();

    public abstract String androidPackageName();

    public abstract PublicKeyCredentialRequestOptions options();

    public abstract String clientPin();

    public abstract boolean lastAttemptOk();

    /**
     * Starts with no PIN yet.
     */
    public static PublicKeyCredentialGet create(String origin, String androidPackageName,
                                                PublicKeyCredentialRequestOptions options) {
        // Here the positions follow the parameters, unlike PublicKeyCredentialCreate, where
        // options comes second.
        return new AutoValue_PublicKeyCredentialGet(origin, androidPackageName, options, null, false);
    }
}
