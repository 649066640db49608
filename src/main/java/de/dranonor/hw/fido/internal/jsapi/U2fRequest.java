/*
 * Base of the JavaScript-API requests. type tells the subclasses apart, and UnknownU2fRequest
 * covers any other type. requestId and timeoutSeconds are boxed Longs, so either may be null.
 */
package de.dranonor.hw.fido.internal.jsapi;

/**
 * A request of the FIDO U2F JavaScript API.
 */
public abstract class U2fRequest {
    public abstract String type();

    public abstract Long requestId();

    public abstract String appId();

    public abstract Long timeoutSeconds();

    /**
     * A key handle the relying party already registered.
     */
    public abstract static class RegisteredKey {
    }

    /**
     * A request whose type is not known.
     */
    public abstract static class UnknownU2fRequest extends U2fRequest {
    }
}
