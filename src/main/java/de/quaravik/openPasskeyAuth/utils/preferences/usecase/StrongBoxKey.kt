/*
 * Use case that forwards the StrongBox key setting to the repository.
 */
package de.quaravik.openPasskeyAuth.utils.preferences.usecase

import de.quaravik.openPasskeyAuth.utils.preferences.IUserPreferenceRepository

class StrongBoxKey(private val iUserPreferenceRepository: IUserPreferenceRepository) {
    /**
     * Delegates to enableStrongBoxKeys and suspends until that call finishes.
     */
    suspend operator fun invoke(enabled: Boolean): Unit {
        return iUserPreferenceRepository.enableStrongBoxKeys(enabled)
    }
}
