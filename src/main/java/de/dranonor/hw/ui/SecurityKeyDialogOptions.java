/*
 * Describes the PIN dialog's looks and behavior and is parcelable for passing in a Bundle. The
 * setters are public but autoBuild is package-private, so only code in this package can finish a
 * builder into options.
 */
package de.dranonor.hw.ui;

import android.os.Parcelable;

/**
 * How the security key (PIN) dialog looks and behaves.
 */
public abstract class SecurityKeyDialogOptions implements Parcelable {
    /**
     * What the dialog asks for: the PIN, nothing, a PIN reset with the PUK, or a new PIN.
     */
    public enum PinMode {
        PIN_INPUT,
        NO_PIN_INPUT,
        RESET_PIN,
        SETUP
    }

    /**
     * The kind of security key the dialog's instructions show.
     */
    public enum FormFactor {
        SECURITY_KEY,
        SMART_CARD
    }

    public abstract String getTitle();

    /**
     * Boxed, so either length can be left null.
     */
    public abstract Integer getPinLength();

    public abstract Integer getPukLength();

    public abstract boolean getPreventScreenshots();

    public abstract boolean getShowReset();

    public abstract PinMode getPinMode();

    public abstract FormFactor getFormFactor();

    public abstract boolean getAllowKeyboard();

    public abstract int getTheme();

    public abstract boolean getShowSdkLogo();

    public abstract boolean getScramblePinLayout();

    /**
     * Every public setter returns the builder, so calls chain.
     */
    public abstract static class Builder {
        public abstract Builder setTitle(String title);

        public abstract Builder setPinLength(Integer pinLength);

        public abstract Builder setPukLength(Integer pukLength);

        public abstract Builder setPreventScreenshots(boolean preventScreenshots);

        public abstract Builder setShowReset(boolean showReset);

        public abstract Builder setPinMode(PinMode pinMode);

        public abstract Builder setFormFactor(FormFactor formFactor);

        public abstract Builder setAllowKeyboard(boolean allowKeyboard);

        public abstract Builder setTheme(int theme);

        public abstract Builder setShowSdkLogo(boolean showSdkLogo);

        public abstract Builder setScramblePinLayout(boolean scramblePinLayout);

        /**
         * Package-private, so a caller outside this package can fill a builder but cannot turn it
         * into options itself.
         */
        abstract SecurityKeyDialogOptions autoBuild();
    }
}
