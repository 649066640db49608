/*
 * Describes the WebAuthn dialog's looks and behavior, created through a builder that presets three
 * of the fields. WebauthnDialogFragment receives it as a parcelable argument. That fragment reads
 * the title, theme, screenshot, keyboard and scramble settings.
 */
package de.dranonor.hw.fido2.ui;

import android.os.Parcelable;

/**
 * How the WebAuthn dialog looks and behaves. Build with {@link #builder()}.
 */
public abstract class WebauthnDialogOptions implements Parcelable {
    /**
     * The kind of security key the dialog's instructions show.
     */
    public enum FormFactor {
        SECURITY_KEY,
        SMART_CARD
    }

    public abstract String getTitle();

    /**
     * Boxed, so it can be null.
     */
    public abstract Long getTimeoutMs();

    /**
     * Read in onCreateDialog to set FLAG_SECURE on the dialog window.
     */
    public abstract boolean getPreventScreenshots();

    /**
     * 0 means no theme was chosen, and WebauthnDialogFragment then falls back to its own dialog
     * style.
     */
    public abstract int getTheme();

    public abstract boolean isForceU2f();

    public abstract FormFactor getFormFactor();

    /**
     * When false, the fragment turns off keyboard input, focus and the soft keyboard on the PIN
     * field.
     */
    public abstract boolean getAllowKeyboard();

    public abstract boolean getAllowSkipPin();

    public abstract boolean getShowSdkLogo();

    /**
     * When true, the fragment shuffles the digit buttons with SecureRandom, while delete keeps its
     * tenth place.
     */
    public abstract boolean getScramblePinLayout();

    /**
     * Presets the values callers rarely choose: CTAP2 (no forced U2F), a security key form factor,
     * and no skipping of the PIN. The others must be set before build().
     */
    public static Builder builder() {
        return new AutoValue_WebauthnDialogOptions.Builder()
                .setForceU2f(false)
                .setFormFactor(FormFactor.SECURITY_KEY)
                .setAllowSkipPin(false);
    }

    /**
     * Each setter returns the builder so calls chain. Calling a setter again replaces a value that
     * builder() preset.
     */
    public abstract static class Builder {
        public abstract Builder setTitle(String title);

        public abstract Builder setTimeoutMs(Long timeoutMs);

        public abstract Builder setPreventScreenshots(boolean preventScreenshots);

        public abstract Builder setTheme(int theme);

        public abstract Builder setForceU2f(boolean forceU2f);

        public abstract Builder setFormFactor(FormFactor formFactor);

        public abstract Builder setAllowKeyboard(boolean allowKeyboard);

        public abstract Builder setAllowSkipPin(boolean allowSkipPin);

        public abstract Builder setShowSdkLogo(boolean showSdkLogo);

        public abstract Builder setScramblePinLayout(boolean scramblePinLayout);

        public abstract WebauthnDialogOptions build();
    }
}
