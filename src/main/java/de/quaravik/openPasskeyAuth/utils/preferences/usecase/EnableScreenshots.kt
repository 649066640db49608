/*
 * Use case that forwards the screenshot permission switch to the repository.
 */
package de.quaravik.openPasskeyAuth.utils.preferences.usecase

import de.quaravik.openPasskeyAuth.utils.preferences.IUserPreferenceRepository

class EnableScreenshots(private val iUserPreferenceRepository: IUserPreferenceRepository) {
    /**
     * Suspends until the repository's enableScreenshots call finishes.
     */
    suspend operator fun invoke(enabled: Boolean): Unit {
        return iUserPreferenceRepository.enableScreenshots(enabled)
    }
}
