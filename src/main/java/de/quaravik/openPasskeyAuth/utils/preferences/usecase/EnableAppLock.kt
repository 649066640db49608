/*
 * Use case that sets the app lock flag through the repository.
 */
package de.quaravik.openPasskeyAuth.utils.preferences.usecase

import de.quaravik.openPasskeyAuth.utils.preferences.IUserPreferenceRepository

class EnableAppLock(private val iUserPreferenceRepository: IUserPreferenceRepository) {
    /**
     * Delegates to enableScreenLock, the repository member that stores this setting.
     */
    suspend operator fun invoke(enabled: Boolean): Unit {
        return iUserPreferenceRepository.enableScreenLock(enabled)
    }
}
