/*
 * A JavaScript-API response: its type, the id of the request it answers, and one ResponseData
 * subtype carrying an error, a registration or a signature.
 */
package de.dranonor.hw.fido.internal.jsapi;

/**
 * A response of the FIDO U2F JavaScript API.
 */
public abstract class U2fResponse {
    public abstract String type();

    public abstract ResponseData responseData();

    public abstract Long requestId();

    /**
     * The payload of a response: an error, a registration or a signature.
     */
    public abstract static class ResponseData {
    }

    /**
     * Error codes of the FIDO U2F JavaScript API.
     */
    public enum ErrorCode {
        /**
         * The order follows the API's numeric codes, OK as 0 through TIMEOUT as 5, so ordinal()
         * equals the code.
         */
        OK,
        OTHER_ERROR,
        BAD_REQUEST,
        CONFIGURATION_UNSUPPORTED,
        DEVICE_INELIGIBLE,
        TIMEOUT
    }

    public abstract static class ErrorResponseData extends ResponseData {
        public abstract ErrorCode errorCode();

        public abstract String errorMessage();
    }

    public abstract static class RegisterResponseData extends ResponseData {
        public abstract String version();

        public abstract byte[] registrationData();

        public abstract byte[] clientData();
    }

    public abstract static class SignResponseData extends ResponseData {
        public abstract byte[] keyHandle();

        public abstract byte[] signatureData();

        public abstract byte[] clientData();
    }
}
