/*
 * Holds the parts of an authenticator's assertion response as an immutable value compared and
 * hashed by array content: client data JSON, authenticator data, signature and an optional user
 * handle.
 */
package de.dranonor.hw.fido2.domain.get;

import java.util.Arrays;

final class AutoValue_AuthenticatorAssertionResponse extends AuthenticatorAssertionResponse {

    private final byte[] clientDataJson;
    private final byte[] authenticatorData;
    private final byte[] signature;
    private final byte[] userHandle;

    /**
     * clientDataJson, authenticatorData and signature are checked in that order, and a null one
     * throws NullPointerException naming it. userHandle alone may be null. Arrays are stored as
     * given.
     */
    AutoValue_AuthenticatorAssertionResponse(
            byte[] clientDataJson,
            byte[] authenticatorData,
            byte[] signature,
            byte[] userHandle) {
        if (clientDataJson == null) {
            throw new NullPointerException("Null clientDataJson");
        }
        this.clientDataJson = clientDataJson;
        if (authenticatorData == null) {
            throw new NullPointerException("Null authenticatorData");
        }
        this.authenticatorData = authenticatorData;
        if (signature == null) {
            throw new NullPointerException("Null signature");
        }
        this.signature = signature;
        this.userHandle = userHandle;
    }

    @Override
    public byte[] clientDataJson() {
        return clientDataJson;
    }

    @Override
    public byte[] authenticatorData() {
        return authenticatorData;
    }

    @Override
    public byte[] signature() {
        return signature;
    }

    /**
     * Returns null when no user handle was supplied.
     */
    @Override
    public byte[] userHandle() {
        return userHandle;
    }

    @Override
    public String toString() {
        // Includes every byte of each array, so the string grows with array length.
        return "AuthenticatorAssertionResponse{"
                + "clientDataJson=" + Arrays.toString(clientDataJson) + ", "
                + "authenticatorData=" + Arrays.toString(authenticatorData) + ", "
                + "signature=" + Arrays.toString(signature) + ", "
                + "userHandle=" + Arrays.toString(userHandle)
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Two responses with equal bytes in every field are equal even if the arrays are distinct
        // objects. A null userHandle equals only another null one.
        if (o instanceof AuthenticatorAssertionResponse) {
            AuthenticatorAssertionResponse that = (AuthenticatorAssertionResponse) o;
            return Arrays.equals(this.clientDataJson, (that instanceof AutoValue_AuthenticatorAssertionResponse) ? ((AutoValue_AuthenticatorAssertionResponse) that).clientDataJson : that.clientDataJson())
                    && Arrays.equals(this.authenticatorData, (that instanceof AutoValue_AuthenticatorAssertionResponse) ? ((AutoValue_AuthenticatorAssertionResponse) that).authenticatorData : that.authenticatorData())
                    && Arrays.equals(this.signature, (that instanceof AutoValue_AuthenticatorAssertionResponse) ? ((AutoValue_AuthenticatorAssertionResponse) that).signature : that.signature())
                    && Arrays.equals(this.userHandle, (that instanceof AutoValue_AuthenticatorAssertionResponse) ? ((AutoValue_AuthenticatorAssertionResponse) that).userHandle : that.userHandle());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds each field's Arrays.hashCode in field order by multiplying by 1000003 and then
        // XORing. For a clientDataJson of one zero byte, Arrays.hashCode gives 31, so the first
        // step yields 1000003 XOR 31 = 1000028.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(clientDataJson);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(authenticatorData);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(signature);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(userHandle);
        return h$;
    }

}
