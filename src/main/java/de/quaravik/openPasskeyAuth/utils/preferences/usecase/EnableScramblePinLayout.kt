/*
 * Use case that forwards the PIN layout scrambling switch to the repository.
 */
package de.quaravik.openPasskeyAuth.utils.preferences.usecase

import de.quaravik.openPasskeyAuth.utils.preferences.IUserPreferenceRepository

class EnableScramblePinLayout(private val iUserPreferenceRepository: IUserPreferenceRepository) {
    /**
     * Suspends until the repository call finishes; no other work happens here.
     */
    suspend operator fun invoke(enabled: Boolean): Unit {
        return iUserPreferenceRepository.enableScramblePinLayout(enabled)
    }
}
