/*
 * Holds a card's KDF settings: the hash type, the iteration count, a salt for each of the three
 * password slots, and the stored user and admin hashes. Instances are assembled through the
 * package-private builder.
 */
package de.dranonor.hw.openpgp.internal.openpgp;

/**
 * The key derivation (KDF-DO) settings of an OpenPGP card.
 */
public abstract class KdfParameters {
    /**
     * The KDF hash algorithms of the OpenPGP card specification.
     */
    public enum HashType {
        SHA256,
        SHA512
    }

    public abstract HashType getDigestAlgorithm();

    public abstract int getIterations();

    public abstract byte[] getSaltPw1();

    public abstract byte[] getSaltPw2();

    public abstract byte[] getSaltPw3();

    public abstract byte[] getHashUser();

    public abstract byte[] getHashAdmin();

    /**
     * Set through the builder's hasUsesKdf method.
     */
    public abstract boolean isHasUsesKdf();

    /**
     * Package-private, so only code in this package can assemble instances. build() returns them
     * once every setter has been called.
     */
    abstract static class Builder {
        abstract Builder digestAlgorithm(HashType digestAlgorithm);

        abstract Builder iterations(int iterations);

        abstract Builder saltPw1(byte[] saltPw1);

        abstract Builder saltPw2(byte[] saltPw2);

        abstract Builder saltPw3(byte[] saltPw3);

        abstract Builder hashUser(byte[] hashUser);

        abstract Builder hashAdmin(byte[] hashAdmin);

        abstract Builder hasUsesKdf(boolean hasUsesKdf);

        abstract KdfParameters build();
    }
}
