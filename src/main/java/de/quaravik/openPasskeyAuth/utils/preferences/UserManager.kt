/*
 * Keeps app settings in a Preferences DataStore and exposes them as one reactive UserPreferences
 * snapshot. Reading flows one way: the store's data passes through an IOException fallback, then
 * through private getters that turn missing keys into defaults, then into a snapshot. Repeated
 * equal snapshots are dropped. Each setter runs its own edit transaction on a single key, so every
 * write makes the flow emit a fresh snapshot. The Keys companion is shared by reads and writes,
 * and its string names are what is persisted.
 */
package de.quaravik.openPasskeyAuth.utils.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class UserManager(private val dataStore: DataStore<Preferences>) : IUserPreferenceRepository {

    /**
     * The string passed to each key is its stored name, so changing one leaves any value already
     * saved under the old name unread.
     */
    companion object Keys {
        val scramblePin = booleanPreferencesKey("scramble_pin")
        val allowScreenshots = booleanPreferencesKey("allow_screenshots")
        val allowKeyboard = booleanPreferencesKey("allow_keyboard")
        val experimentalHardwareKeyCredentialCreation = booleanPreferencesKey("experimental_hardware_key_creation")
        val strongBoxKey = booleanPreferencesKey("strong_box_key")
        val askForStrongBoxOnKeyCreation = booleanPreferencesKey("ask_for_strong_box_on_key_creation")
        val appLock = booleanPreferencesKey("app_lock")
        val appUnlockSecret = stringPreferencesKey("app_unlock_secret")

        val appUnlockIV = stringPreferencesKey("app_unlock_iv")
    }

    /**
     * Get user preferences
     */
    override val userPreferences: Flow<UserPreferences> = dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                // A read failure becomes an empty store, so collectors get a snapshot built only
                // from the getter defaults and the flow does not end. Any other exception still
                // reaches the collector.
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            val scramblePin = preferences.getScramblePin()
            val allowScreenshots = preferences.getAllowScreenshots()
            val experimentalHardwareKeyCreationSupport = preferences.getExperimentalHardwareKeyCredentialCreation()
            val askForStrongBoxOnKeyCreation = preferences.getAskForStrongBoxOnKeyCreation()
            val allowKeyboard = preferences.getAllowKeyboard()
            val strongBoxKey = preferences.getStrongBoxKey()
            val appLock = preferences.getAppLock()
            val appUnlockSecret = preferences.getAppUnlockSecret()
            val appUnlockIV = preferences.getAppUnlockIV()

            // The arguments are positional, so their order decides which field gets each value.
            // The experimental support value is passed second, ahead of allowScreenshots, even
            // though it is read third.
            UserPreferences(
                scramblePin,
                experimentalHardwareKeyCreationSupport,
                allowScreenshots,
                allowKeyboard,
                strongBoxKey,
                askForStrongBoxOnKeyCreation,
                appLock,
                appUnlockSecret,
                appUnlockIV
            )
        }
        .distinctUntilChanged()

    /**
     * A missing key reads as null, and null != false is true, so scrambling is on until it is
     * explicitly set to false.
     */
    private fun Preferences.getScramblePin(): Boolean {
        return this[scramblePin] != false
    }

    /**
     * A missing key gives null == true, which is false, so screenshots stay off until they are
     * enabled.
     */
    private fun Preferences.getAllowScreenshots(): Boolean {
        return this[allowScreenshots] == true
    }

    private fun Preferences.getAllowKeyboard(): Boolean {
        return this[allowKeyboard] == true
    }

    private fun Preferences.getExperimentalHardwareKeyCredentialCreation(): Boolean {
        return this[experimentalHardwareKeyCredentialCreation] == true
    }

    /**
     * This uses the same != false pattern as scramblePin, so StrongBox keys default to on when
     * nothing has been stored.
     */
    private fun Preferences.getStrongBoxKey(): Boolean {
        return this[strongBoxKey] != false
    }

    private fun Preferences.getAppLock(): Boolean {
        return this[appLock] == true
    }

    /**
     * This returns null when no secret has been stored or after setAppUnlockSecret(null) has
     * removed it.
     */
    private fun Preferences.getAppUnlockSecret(): String? {
        return this[appUnlockSecret]
    }

    private fun Preferences.getAskForStrongBoxOnKeyCreation(): Boolean {
        return this[askForStrongBoxOnKeyCreation] == true
    }

    private fun Preferences.getAppUnlockIV(): String? {
        return this[appUnlockIV]
    }

    /**
     * Enable scrambled pin
     */
    override suspend fun enableScramblePinLayout(enabled: Boolean) {
        // edit applies the change atomically and suspends until it has been written. The
        // userPreferences flow then emits the updated snapshot.
        dataStore.edit { preferences ->
            preferences[scramblePin] = enabled
        }
    }

    /**
     * Enable/disable screenshots
     */
    override suspend fun enableScreenshots(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[allowScreenshots] = enabled
        }
    }

    /**
     * Enable/disable experimental support for hardware keys.
     */
    override suspend fun enableExperimentalHardwareKeyCreationSupport(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[experimentalHardwareKeyCredentialCreation] = enabled
        }
    }

    /**
     * Allow keyboard input
     */
    override suspend fun allowKeyboard(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[allowKeyboard] = enabled
        }
    }

    /**
     * Enable strong box backed key generation
     */
    override suspend fun enableStrongBoxKeys(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[strongBoxKey] = enabled
        }
    }

    /**
     * Set app lock enabled
     */
    override suspend fun enableScreenLock(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[appLock] = enabled
        }
    }


    /**
     * Set app unlock secret
     */
    override suspend fun setAppUnlockSecret(secret: String?) {
        // Passing null removes the key instead of storing a placeholder, so the getter returns
        // null again.
        dataStore.edit { preferences ->
            if (secret == null) preferences.remove(appUnlockSecret) else preferences[appUnlockSecret] = secret
        }
    }


    /**
     * Enable/disable asking for strong box on key creation.
     */
    override suspend fun askForStrongBoxOnKeyCreation(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[askForStrongBoxOnKeyCreation] = enabled
        }
    }


    /**
     * Set the initialization vector for the Secret
     */
    override suspend fun appUnlockIV(iv: String) {
        // Unlike setAppUnlockSecret, this setter cannot remove the key. It only overwrites the
        // stored IV with the given string.
        dataStore.edit { preferences ->
            preferences[appUnlockIV] = iv
        }

    }

}
