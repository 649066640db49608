/*
 * Holds the card's raw application identifier along with the spec version, the manufacturer number
 * as an int, and the serial number bytes.
 */
package de.dranonor.hw.openpgp.internal.openpgp;

import de.dranonor.hw.internal.transport.Version;

/**
 * The application identifier of an OpenPGP card.
 */
public abstract class OpenPgpAid {
    public abstract byte[] getAid();

    public abstract Version getOpenPgpSpecVersion();

    public abstract int getManufacturer();

    public abstract byte[] getSerialNumber();
}
