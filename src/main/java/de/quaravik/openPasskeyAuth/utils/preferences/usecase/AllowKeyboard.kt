/*
 * Use case that forwards the keyboard setting to the injected repository.
 */
package de.quaravik.openPasskeyAuth.utils.preferences.usecase

import de.quaravik.openPasskeyAuth.utils.preferences.IUserPreferenceRepository

class AllowKeyboard(private val iUserPreferenceRepository: IUserPreferenceRepository) {
    /**
     * Suspends until the repository's allowKeyboard call finishes.
     */
    suspend operator fun invoke(enabled: Boolean): Unit {
        return iUserPreferenceRepository.allowKeyboard(enabled)
    }
}
