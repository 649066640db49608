/*
 * Holds the option flags an authenticator reports, built through create() in getter order. plat,
 * rk and up are plain booleans that always carry a value, while clientPin and uv are boxed so they
 * can be null.
 */
package de.dranonor.hw.fido2.internal.ctap2.commands.getInfo;

/**
 * The authenticator's option map. clientPin is null when the authenticator has no PIN support,
 * false when it supports a PIN but none is set, true when one is set.
 */
public abstract class AuthenticatorOptions {
    public abstract boolean plat();

    public abstract boolean rk();

    public abstract Boolean clientPin();

    public abstract boolean up();

    public abstract Boolean uv();

    public static AuthenticatorOptions create(boolean plat, boolean rk, Boolean clientPin, boolean up, Boolean uv) {
        return new AutoValue_AuthenticatorOptions(plat, rk, clientPin, up, uv);
    }
}
