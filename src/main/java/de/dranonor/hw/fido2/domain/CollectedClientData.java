/*
 * Declares the client data value type, with five accessors and a create factory that returns the
 * immutable implementation, which rejects null for any of the five arguments.
 */
package de.dranonor.hw.fido2.domain;

public abstract class CollectedClientData {
    public abstract String type();

    public abstract byte[] challenge();

    public abstract String origin();

    public abstract String hashAlgorithm();

    public abstract String androidPackageName();

    public static CollectedClientData create(String type, byte[] challenge,
                                             String origin, String hashAlgorithm, String androidPackageName) {
        return new AutoValue_CollectedClientData(type, challenge, origin, hashAlgorithm, androidPackageName);
    }
}
