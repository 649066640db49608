/*
 * Describes an OpenPGP card's EC key by its algorithm id, its curve as a BouncyCastle OID, and a
 * withPubkey flag.
 */
package de.dranonor.hw.openpgp.internal.openpgp;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An elliptic curve key's algorithm attributes on an OpenPGP card.
 */
public abstract class EcKeyFormat {
    public abstract int algorithmId();

    public abstract ASN1ObjectIdentifier curveOid();

    public abstract boolean withPubkey();
}
