/*
 * Holds the byte results of producing an assertion as an immutable value: credential id, client
 * data JSON, authenticator data, signature and an optional user handle. Its equals, hashCode and
 * toString all work on array contents. The constructor checks the required arrays, and the
 * accessors return the stored arrays. The three object methods each read the same five fields in
 * the same order.
 */
package de.dranonor.hw.fido2.domain.get;

import java.util.Arrays;

final class AutoValue_AssertionCreationData extends AssertionCreationData {

    private final byte[] credentialIdResult;
    private final byte[] clientDataJSONResult;
    private final byte[] authenticatorDataResult;
    private final byte[] signatureResult;
    private final byte[] userHandleResult;

    /**
     * The first four arrays must be non-null and are checked in parameter order, so the exception
     * names the first missing one. userHandleResult may be null. Arrays are kept as given, not
     * copied, so a caller that changes one later changes this value's equality and hash.
     */
    AutoValue_AssertionCreationData(
            byte[] credentialIdResult,
            byte[] clientDataJSONResult,
            byte[] authenticatorDataResult,
            byte[] signatureResult,
            byte[] userHandleResult) {
        if (credentialIdResult == null) {
            throw new NullPointerException("Null credentialIdResult");
        }
        this.credentialIdResult = credentialIdResult;
        if (clientDataJSONResult == null) {
            throw new NullPointerException("Null clientDataJSONResult");
        }
        this.clientDataJSONResult = clientDataJSONResult;
        if (authenticatorDataResult == null) {
            throw new NullPointerException("Null authenticatorDataResult");
        }
        this.authenticatorDataResult = authenticatorDataResult;
        if (signatureResult == null) {
            throw new NullPointerException("Null signatureResult");
        }
        this.signatureResult = signatureResult;
        this.userHandleResult = userHandleResult;
    }

    @Override
    public byte[] credentialIdResult() {
        return credentialIdResult;
    }

    @Override
    public byte[] clientDataJSONResult() {
        return clientDataJSONResult;
    }

    @Override
    public byte[] authenticatorDataResult() {
        return authenticatorDataResult;
    }

    @Override
    public byte[] signatureResult() {
        return signatureResult;
    }

    /**
     * Can return null, since the constructor does not check this field.
     */
    @Override
    public byte[] userHandleResult() {
        return userHandleResult;
    }

    /**
     * Prints every byte of every array, signature included, and prints null for an absent user
     * handle.
     */
    @Override
    public String toString() {
        return "AssertionCreationData{"
                + "credentialIdResult=" + Arrays.toString(credentialIdResult) + ", "
                + "clientDataJSONResult=" + Arrays.toString(clientDataJSONResult) + ", "
                + "authenticatorDataResult=" + Arrays.toString(authenticatorDataResult) + ", "
                + "signatureResult=" + Arrays.toString(signatureResult) + ", "
                + "userHandleResult=" + Arrays.toString(userHandleResult)
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any AssertionCreationData. Fields of this class are read directly and others
        // through accessors, and Arrays.equals treats two null user handles as equal.
        if (o instanceof AssertionCreationData) {
            AssertionCreationData that = (AssertionCreationData) o;
            return Arrays.equals(this.credentialIdResult, (that instanceof AutoValue_AssertionCreationData) ? ((AutoValue_AssertionCreationData) that).credentialIdResult : that.credentialIdResult())
                    && Arrays.equals(this.clientDataJSONResult, (that instanceof AutoValue_AssertionCreationData) ? ((AutoValue_AssertionCreationData) that).clientDataJSONResult : that.clientDataJSONResult())
                    && Arrays.equals(this.authenticatorDataResult, (that instanceof AutoValue_AssertionCreationData) ? ((AutoValue_AssertionCreationData) that).authenticatorDataResult : that.authenticatorDataResult())
                    && Arrays.equals(this.signatureResult, (that instanceof AutoValue_AssertionCreationData) ? ((AutoValue_AssertionCreationData) that).signatureResult : that.signatureResult())
                    && Arrays.equals(this.userHandleResult, (that instanceof AutoValue_AssertionCreationData) ? ((AutoValue_AssertionCreationData) that).userHandleResult : that.userHandleResult());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Multiplies by 1000003 and XORs in Arrays.hashCode of each field in order, so a null
        // userHandleResult adds 0. Because both this and equals use array contents, equal values
        // always give equal hashes.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(credentialIdResult);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(clientDataJSONResult);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(authenticatorDataResult);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(signatureResult);
        h$ *= 1000003;
        h$ ^= Arrays.hashCode(userHandleResult);
        return h$;
    }

}
