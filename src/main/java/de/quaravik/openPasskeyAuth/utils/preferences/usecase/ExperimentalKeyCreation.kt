/*
 * Use case that switches experimental hardware key creation support on or off through the
 * repository.
 */
package de.quaravik.openPasskeyAuth.utils.preferences.usecase

import de.quaravik.openPasskeyAuth.utils.preferences.IUserPreferenceRepository

class ExperimentalKeyCreation(private val iUserPreferenceRepository: IUserPreferenceRepository) {
    /**
     * Suspends until enableExperimentalHardwareKeyCreationSupport finishes.
     */
    suspend operator fun invoke(enabled: Boolean): Unit {
        return iUserPreferenceRepository.enableExperimentalHardwareKeyCreationSupport(enabled)
    }
}
