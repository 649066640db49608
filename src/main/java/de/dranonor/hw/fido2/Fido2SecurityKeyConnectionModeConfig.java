/*
 * A single-setting config, read through isForceU2f and created through its abstract Builder.
 */
package de.dranonor.hw.fido2;

/**
 * How to talk to a FIDO2 security key: forceU2f uses the U2F (CTAP1) protocol even when the key
 * speaks CTAP2.
 */
public abstract class Fido2SecurityKeyConnectionModeConfig {
    public abstract boolean isForceU2f();

    public abstract static class Builder {
        public abstract Builder setForceU2f(boolean forceU2f);

        public abstract Fido2SecurityKeyConnectionModeConfig build();
    }
}
