/*
 * Represents a private key that lives on a security key. It carries no key material of its own,
 * only an algorithm name and the authenticator it was created with. The constructor is private, so
 * only the two nested subclasses can be created: one reports "EC" and the other "RSA". The format
 * is reported as "CSK", and getEncoded returns null.
 */
package de.dranonor.hw.provider;

import de.dranonor.hw.SecurityKeyAuthenticator;

import java.security.PrivateKey;

public abstract class SecurityKeyPrivateKey implements PrivateKey {
    private final String algorithm;

    /**
     * Package-private and not final, so code in this package can read or replace the authenticator
     * after the key is built.
     */
    SecurityKeyAuthenticator securityKeyAuthenticator;

    /**
     * Because this constructor is private, it can only be reached from the nested subclasses
     * below. That fixes the set of possible algorithm values to the two they pass.
     */
    private SecurityKeyPrivateKey(String algorithm, SecurityKeyAuthenticator securityKeyAuthenticator) {
        this.algorithm = algorithm;
        this.securityKeyAuthenticator = securityKeyAuthenticator;
    }


    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return "CSK";
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    public static class SecurityKeyEcdsaPrivateKey extends SecurityKeyPrivateKey {
        public SecurityKeyEcdsaPrivateKey(SecurityKeyAuthenticator authenticator) {
            super("EC", authenticator);
        }
    }

    public static class SecurityKeyRsaPrivateKey extends SecurityKeyPrivateKey {
        public SecurityKeyRsaPrivateKey(SecurityKeyAuthenticator authenticator) {
            super("RSA", authenticator);
        }
    }
}
