/*
 * Describes an OpenPGP card's RSA key by its modulus and exponent lengths, and by which of four
 * private key import layouts is used.
 */
package de.dranonor.hw.openpgp.internal.openpgp;

/**
 * An RSA key's algorithm attributes on an OpenPGP card.
 */
public abstract class RsaKeyFormat {
    /**
     * The private key import formats of the OpenPGP card specification.
     */
    public enum RsaImportFormat {
        STANDARD,
        STANDARD_WITH_MODULUS,
        CRT,
        CRT_WITH_MODULUS
    }

    public abstract int modulusLength();

    public abstract int exponentLength();

    public abstract RsaImportFormat rsaImportFormat();
}
