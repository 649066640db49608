/*
 * Use case that passes the app unlock secret on to the repository.
 */
package de.quaravik.openPasskeyAuth.utils.preferences.usecase

import de.quaravik.openPasskeyAuth.utils.preferences.IUserPreferenceRepository

class AppUnlockSecret(private val iUserPreferenceRepository: IUserPreferenceRepository) {
    /**
     * Null is accepted here and forwarded unchanged.
     */
    suspend operator fun invoke(secret: String?) {
        iUserPreferenceRepository.setAppUnlockSecret(secret)
    }
}
