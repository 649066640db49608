package de.dranonor.hw.internal.transport;

/**
 * A version number reported by a security key, such as the OpenPGP card specification version.
 */
public abstract class Version {
}
