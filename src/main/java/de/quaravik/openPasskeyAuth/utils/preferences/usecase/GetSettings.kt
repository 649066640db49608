/*
 * Use case that exposes the repository's settings stream to callers without changing it.
 */
package de.quaravik.openPasskeyAuth.utils.preferences.usecase

import de.quaravik.openPasskeyAuth.utils.preferences.IUserPreferenceRepository
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences
import kotlinx.coroutines.flow.Flow

class GetSettings(private val iUserPreferenceRepository: IUserPreferenceRepository) {
    /**
     * Not suspending, because it only returns the Flow; values arrive when a caller collects it.
     */
    operator fun invoke(): Flow<UserPreferences> {
        return iUserPreferenceRepository.userPreferences
    }
}
