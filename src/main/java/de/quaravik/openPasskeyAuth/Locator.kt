/*
 * Keeps process-wide state in a singleton: the Application, the settings DataStore and a Base64
 * app secret that is turned into an AES key on each read. initWith must run before
 * userPreferencesRepository is first read, because the lazy repository gets its DataStore through
 * the stored Application and throws otherwise. Once built, the repository stays fixed for the
 * process. The settings view model factory is built from use cases that all share that one
 * repository.
 */
package de.quaravik.openPasskeyAuth

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import de.quaravik.openPasskeyAuth.ui.settings.SettingsViewModel
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import de.quaravik.openPasskeyAuth.utils.preferences.UserManager
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.AllowKeyboard
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.AppUnlockSecret
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.AskForStrongBoxKeyCreation
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.EnableAppLock
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.EnableScramblePinLayout
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.EnableScreenshots
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.ExperimentalKeyCreation
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.GetSettings
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.StrongBoxKey
import javax.crypto.spec.SecretKeySpec

object Locator {
	const val UNLOCK_ENCRYPTION_TRANSFORMATION = "AES/GCM/NoPadding"
	const val FIXED_IV = ""

	/**
	 * preferencesDataStore keeps a single instance for this property, so every read returns the
	 * same store, backed by the file named settings.
	 */
	private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
	private var application: Application? = null
	@JvmField var appSecret : String? = null

	/**
	 * error() throws IllegalStateException when initWith has not been called yet.
	 */
	private val requireApplication: Application
		get() {
			return (application
				?: error("Missing call: initWith(application)"))
		}

	val userPreferencesRepository: UserManager by lazy {
		Log.d("OPA", "try init: $application")
		UserManager(
			requireApplication.dataStore
		)
	}

	fun initWith(application: Application) {
		this.application = application
	}

	fun isLoaded() = (application != null)
	fun getAppSecret() = appSecret
	fun setAppSecret(data : String?) {
		appSecret = data
	}

	/**
	 * As in BaseActivity.onResume: with the app lock off, the stored secret is used as is, so a
	 * fresh process that shows no screen first still reads its credentials.
	 */
	fun useStoredSecretUnlessLocked(preferences: UserPreferences) {
		// With the lock on, appSecret is left as it is, so it keeps whatever value unlocking or
		// setAppSecret last gave it.
		if (!preferences.appLock) appSecret = preferences.appUnlockSecret
	}

	/**
	 * A new key spec is built from the current secret on every read, so a change to appSecret
	 * takes effect at once. A null secret gives a null key.
	 */
	val secretKey: SecretKeySpec? get() {
		return appSecret?.let {
			SecretKeySpec(
				OpenPasskeyAuthUtils.b64Decode(it),
				"AES"
			)
		}
	}

	/**
	 * Factories
	 */
	val settingsViewModelFactory: SettingsViewModel.Factory get() = SettingsViewModel.Factory(
		getExperimentalKeyCreation(),
		getStrongBoxKey(),
		getAskForStrongBoxKeyCreation(),
		getAllowKeyboard(),
		getEnableScreenshots(),
		getEnableScramblePinLayout(),
		getAppLock(),
		getGetSettings(),
	)

	/**
	 * Use cases
	 */
	private fun getExperimentalKeyCreation(): ExperimentalKeyCreation = ExperimentalKeyCreation(userPreferencesRepository)

	private fun getStrongBoxKey(): StrongBoxKey = StrongBoxKey(userPreferencesRepository)

	private fun getAllowKeyboard(): AllowKeyboard = AllowKeyboard(userPreferencesRepository)

	private fun getEnableScreenshots(): EnableScreenshots = EnableScreenshots(userPreferencesRepository)

	private fun getEnableScramblePinLayout(): EnableScramblePinLayout = EnableScramblePinLayout(userPreferencesRepository)

	private fun getGetSettings(): GetSettings = GetSettings(userPreferencesRepository)

	private fun getAppLock(): EnableAppLock = EnableAppLock(userPreferencesRepository)

	private fun getAskForStrongBoxKeyCreation(): AskForStrongBoxKeyCreation = AskForStrongBoxKeyCreation(userPreferencesRepository)

	private fun getAppUnlockSecret(): AppUnlockSecret = AppUnlockSecret(userPreferencesRepository)
}
