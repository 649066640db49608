/*
 * Exposes the SDK settings as read-only getters. Builder lets callers set only untested-USB-device
 * support and internal-error capture; build fixes every other setting.
 */
package de.dranonor.hw;

import android.app.Activity;

import de.dranonor.hw.util.HwTimber;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for {@link SecurityKeyManager#init}. Build with {@link Builder}.
 */
public abstract class SecurityKeyManagerConfig {
    public abstract boolean isDisableUsbPermissionFallback();

    public abstract boolean isAllowUntestedUsbDevices();

    public abstract boolean isEnableDebugLogging();

    public abstract boolean isSentrySupportDisabled();

    public abstract boolean isSentryCaptureExceptionOnInternalError();

    public abstract HwTimber.Tree getLoggingTree();

    public abstract boolean isEnablePersistentNfcConnection();

    public abstract boolean isIgnoreNfcTagAfterUse();

    public abstract boolean isDisableWhileInactive();

    public abstract boolean isDisableNfcDiscoverySound();

    public abstract List<Class<? extends Activity>> getExcludedActivityClasses();

    /**
     * Every setting not set here is off, with no logging tree and no excluded activities.
     */
    public static class Builder {
        /**
         * Both adjustable settings start false, so an untouched Builder yields a config with every
         * flag off.
         */
        private boolean allowUntestedUsbDevices = false;
        private boolean sentryCaptureExceptionOnInternalError = false;

        public Builder() {
        }

        public Builder setAllowUntestedUsbDevices(boolean allowUntestedUsbDevices) {
            this.allowUntestedUsbDevices = allowUntestedUsbDevices;
            return this;
        }

        public Builder setSentryCaptureExceptionOnInternalError(boolean sentryCaptureExceptionOnInternalError) {
            this.sentryCaptureExceptionOnInternalError = sentryCaptureExceptionOnInternalError;
            return this;
        }

        public SecurityKeyManagerConfig build() {
            // Arguments follow the order of the abstract getters above: the second is
            // isAllowUntestedUsbDevices, the fifth isSentryCaptureExceptionOnInternalError, the
            // sixth the null logging tree, and the last the excluded activities. Each build gets a
            // new ArrayList, so configs never share one excluded-activities list.
            return new AutoValue_SecurityKeyManagerConfig(
                    false,
                    allowUntestedUsbDevices,
                    false,
                    false,
                    sentryCaptureExceptionOnInternalError,
                    null,
                    false,
                    false,
                    false,
                    false,
                    new ArrayList<Class<? extends Activity>>());
        }
    }
}
