/*
 * Maps COSE algorithm identifiers to named constants in both directions: getIdentifier gives the
 * registry number, and fromIdentifier finds the constant for a number.
 */
package de.dranonor.hw.fido2.internal.cose;

/**
 * Identifiers from the IANA COSE registries.
 */
public class CoseIdentifiers {
    /**
     * COSE signature algorithms (IANA "COSE Algorithms" registry).
     */
    public enum CoseAlg {
        ES256(-7),
        EDDSA(-8),
        ES384(-35),
        ES512(-36),
        PS256(-37),
        PS384(-38),
        PS512(-39),
        RS256(-257),
        RS384(-258),
        RS512(-259),
        RS1(-65535);

        private final int identifier;

        CoseAlg(int identifier) {
            this.identifier = identifier;
        }

        public int getIdentifier() {
            return identifier;
        }

        /**
         * Returns null for an identifier this library does not know.
         */
        public static CoseAlg fromIdentifier(int identifier) {
            // Scans all eleven constants in declaration order; for example, -7 returns ES256 on
            // the first step, while -65535 is reached last.
            for (CoseAlg alg : values()) {
                if (alg.identifier == identifier) {
                    return alg;
                }
            }
            return null;
        }
    }
}
