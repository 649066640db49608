/*
 * Holds the app's settings screen state: reads stored user preferences through GetSettings as a
 * StateFlow and sends each toggle change to its own preference use case, each run in
 * viewModelScope. The nested Factory passes the same use cases into the constructor so
 * ViewModelProvider can build it.
 */
package de.quaravik.openPasskeyAuth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.AllowKeyboard
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.EnableScramblePinLayout
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.EnableScreenshots
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.ExperimentalKeyCreation
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.ExperimentalStrongBoxKey
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.GetSettings
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class SettingsViewModel(
    private val experimentalKeyCreation: ExperimentalKeyCreation,
    private val experimentalStrongBoxKey: ExperimentalStrongBoxKey,
    private val allowKeyboard: AllowKeyboard,
    private val enableScreenshots: EnableScreenshots,
    private val enableScramblePinLayout: EnableScramblePinLayout,
    getSettings: GetSettings
) : ViewModel() {


    /**
     * Eagerly starts collecting as soon as the view model is created and keeps collecting until
     * viewModelScope is cancelled; the value stays null until the first emission, so observers
     * must treat null as not loaded yet.
     */
    val userPreferences: StateFlow<UserPreferences?> = getSettings().stateIn(viewModelScope, SharingStarted.Eagerly, null)


    /**
     * Each update returns at once without a result or error; the new value reaches userPreferences
     * only after the use case has stored it and getSettings emits again.
     */
    fun updateExperimentalKeyCreation(enable: Boolean) {
        viewModelScope.launch {
            experimentalKeyCreation(enable)
        }
    }

    fun updateExperimentalStrongBoxKey(enable: Boolean) {
        viewModelScope.launch {
            experimentalStrongBoxKey(enable)
        }
    }

    fun updateAllowKeyboard(enable: Boolean) {
        viewModelScope.launch {
            allowKeyboard(enable)
        }
    }

    fun updateEnableScreenshots(enable: Boolean) {
        viewModelScope.launch {
            enableScreenshots(enable)
        }
    }

    fun updateScramblePinLayout(enable: Boolean) {
        viewModelScope.launch {
            enableScramblePinLayout(enable)
        }
    }

    /**
     * Passing these dependencies through a factory is what lets ViewModelProvider build a view
     * model that needs constructor arguments.
     */
    class Factory(
        private val experimentalKeyCreation: ExperimentalKeyCreation,
        private val experimentalStrongBoxKey: ExperimentalStrongBoxKey,
        private val allowKeyboard: AllowKeyboard,
        private val enableScreenshots: EnableScreenshots,
        private val enableScramblePinLayout: EnableScramblePinLayout,
        private val getSettings: GetSettings,
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Accepts SettingsViewModel or any of its supertypes, such as ViewModel itself; any
            // other class throws, so the unchecked cast below always matches the requested type.
            if (!modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
                throw IllegalStateException("Unknown ViewModel class: $modelClass")
            }
            return SettingsViewModel(experimentalKeyCreation, experimentalStrongBoxKey, allowKeyboard, enableScreenshots, enableScramblePinLayout, getSettings) as T
        }
    }
}
