/*
 * Contract for reading all user settings as one stream and for writing each setting through its
 * own suspending call; every use case in this package delegates to one member.
 */
package de.quaravik.openPasskeyAuth.utils.preferences

import kotlinx.coroutines.flow.Flow

interface IUserPreferenceRepository {
    /**
     * Emits the settings as UserPreferences values; GetSettings passes this stream on unchanged.
     */
    val userPreferences: Flow<UserPreferences>
    suspend fun appUnlockIV(iv: String)
    suspend fun setAppUnlockSecret(secret: String?)
    suspend fun enableScramblePinLayout(enabled: Boolean)
    suspend fun enableExperimentalHardwareKeyCreationSupport(enabled: Boolean)
    suspend fun enableScreenshots(enabled: Boolean)
    suspend fun allowKeyboard(enabled: Boolean)
    suspend fun enableStrongBoxKeys(enabled: Boolean)
    suspend fun askForStrongBoxOnKeyCreation(enabled: Boolean)
    suspend fun enableScreenLock(enabled: Boolean)
}
