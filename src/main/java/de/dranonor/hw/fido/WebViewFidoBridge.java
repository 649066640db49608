/*
 * Nests RequestData, a Parcelable that holds a JavaScript request's type and id. requestId is a
 * boxed Long, so it may be null.
 */
package de.dranonor.hw.fido;

import android.os.Parcelable;

/**
 * Bridges U2F requests from a WebView's JavaScript to a security key.
 */
public class WebViewFidoBridge {
    /**
     * The type and id of the JavaScript request being answered.
     */
    abstract static class RequestData implements Parcelable {
        abstract String getType();

        abstract Long getRequestId();
    }
}
