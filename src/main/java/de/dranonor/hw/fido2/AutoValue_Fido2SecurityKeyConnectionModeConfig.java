/*
 * Concrete value class for the connection-mode config; it passes forceU2f straight to its parent's
 * constructor.
 */
package de.dranonor.hw.fido2;

final class AutoValue_Fido2SecurityKeyConnectionModeConfig extends $AutoValue_Fido2SecurityKeyConnectionModeConfig {

  AutoValue_Fido2SecurityKeyConnectionModeConfig(
      boolean forceU2f) {
    super(forceU2f);
  }

}
