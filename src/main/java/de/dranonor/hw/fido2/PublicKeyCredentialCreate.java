/*
 * A WebAuthn create command holding the caller origin, the Android package name and the creation
 * options. clientPin and lastAttemptOk always start at null and false when an instance comes from
 * create.
 */
package de.dranonor.hw.fido2;

import de.dranonor.hw.fido2.domain.create.PublicKeyCredentialCreationOptions;
import de.dranonor.hw.fido2.internal.webauthn.WebauthnCommand;

/**
 * Creates a credential (WebAuthn create). clientPin is null until the user entered one.
 */
public abstract class PublicKeyCredentialCreate extends WebauthnCommand {
    public abstract String origin();

    public abstract PublicKeyCredentialCreationOptions options();

    public abstract String androidPackageName();

    public abstract String clientPin();

    public abstract boolean lastAttemptOk();

    /**
     * Hands the values to the implementation in its own order (origin, options, package name),
     * with no PIN yet.
     */
    public static PublicKeyCredentialCreate create(String origin, String androidPackageName,
                                                   PublicKeyCredentialCreationOptions options) {
        // origin and androidPackageName are both Strings, so swapping their positions here would
        // compile and silently exchange them.
        return new AutoValue_PublicKeyCredentialCreate(origin, options, androidPackageName, null, false);
    }
}
