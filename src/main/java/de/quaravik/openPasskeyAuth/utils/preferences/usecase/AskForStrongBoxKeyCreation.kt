/*
 * Use case that forwards the ask-for-StrongBox-on-key-creation switch to the repository.
 */
package de.quaravik.openPasskeyAuth.utils.preferences.usecase

import de.quaravik.openPasskeyAuth.utils.preferences.IUserPreferenceRepository

class AskForStrongBoxKeyCreation(private val iUserPreferenceRepository: IUserPreferenceRepository) {
    /**
     * Suspends until the repository call finishes; nothing else is done here.
     */
    suspend operator fun invoke(enabled: Boolean): Unit {
        return iUserPreferenceRepository.askForStrongBoxOnKeyCreation(enabled)
    }
}
