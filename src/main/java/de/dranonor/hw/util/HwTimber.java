package de.dranonor.hw.util;

/**
 * Logging of the security-key library.
 */
public class HwTimber {
    /**
     * A destination for the library's log output, handed in through SecurityKeyManagerConfig.
     */
    public abstract static class Tree {
    }
}
