/*
 * Exposes one callable use case that forwards an on/off flag to the preference repository's
 * enableStrongBoxKeys.
 */
package de.quaravik.openPasskeyAuth.utils.preferences.usecase

import de.quaravik.openPasskeyAuth.utils.preferences.IUserPreferenceRepository

class ExperimentalStrongBoxKey(private val iUserPreferenceRepository: IUserPreferenceRepository) {

    /**
     * Suspends, so callers must invoke it from a coroutine.
     */
    suspend operator fun invoke(enabled: Boolean) {
        iUserPreferenceRepository.enableStrongBoxKeys(enabled)
    }
}
