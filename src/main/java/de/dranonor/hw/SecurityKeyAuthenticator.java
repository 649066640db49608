package de.dranonor.hw;

/**
 * Carries out private-key operations on a security key for a
 * {@link de.dranonor.hw.provider.SecurityKeyPrivateKey}.
 */
public interface SecurityKeyAuthenticator {
}
