/*
 * Holds a card's answer as payload bytes, with SW1 and SW2 kept as ints rather than bytes.
 */
package de.dranonor.hw.internal.iso7816;

/**
 * An ISO 7816-4 response APDU: the data and the two status bytes.
 */
public abstract class ResponseApdu {
    public abstract byte[] getData();

    public abstract int getSw1();

    public abstract int getSw2();
}
