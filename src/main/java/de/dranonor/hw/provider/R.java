package de.dranonor.hw.provider;

public final class R {
    private R() {
    }

    public static final class id {
        public static int view_tree_lifecycle_owner = 0x7f090240;

        private id() {
        }
    }
}
