/*
 * Exposes stored user preferences to the settings screen and writes toggle changes back through
 * one injected use case per setting. Reads come from a single flow produced by GetSettings and
 * held as a StateFlow. Each update method starts a coroutine that calls its use case with the new
 * boolean. The new value then reaches the UI only when that flow emits it again. The nested
 * Factory carries the same dependencies so the ViewModel can be built through ViewModelProvider.
 */
package de.quaravik.openPasskeyAuth.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.AllowKeyboard
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.AskForStrongBoxKeyCreation
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.EnableAppLock
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.EnableScramblePinLayout
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.EnableScreenshots
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.ExperimentalKeyCreation
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.GetSettings
import de.quaravik.openPasskeyAuth.utils.preferences.usecase.StrongBoxKey
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * GetSettings is a plain constructor parameter, not a property, because it is only needed once to
 * build the preferences flow.
 */
class SettingsViewModel(
    private val experimentalKeyCreation: ExperimentalKeyCreation,
    private val strongBoxKey: StrongBoxKey,
    private val askForStrongBoxKeyCreation: AskForStrongBoxKeyCreation,
    private val allowKeyboard: AllowKeyboard,
    private val enableScreenshots: EnableScreenshots,
    private val enableScramblePinLayout: EnableScramblePinLayout,
    private val appLock: EnableAppLock,
    getSettings: GetSettings
) : ViewModel() {

    /**
     * Starts as null and stays null until the first emission, so observers must handle the empty
     * state. Eagerly begins collecting at construction and keeps collecting until viewModelScope
     * is cancelled.
     */
    val userPreferences: StateFlow<UserPreferences?> =
        getSettings()
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Fire-and-forget: no result or error is returned to the caller, and the write is cancelled if
     * the ViewModel is cleared before it finishes.
     */
    fun updateExperimentalKeyCreation(enable: Boolean) {
        viewModelScope.launch { experimentalKeyCreation(enable) }
    }

    fun updateStrongBoxKey(enable: Boolean) {
        viewModelScope.launch { strongBoxKey(enable) }
    }

    fun updateAllowKeyboard(enable: Boolean) {
        viewModelScope.launch { allowKeyboard(enable) }
    }

    fun updateEnableScreenshots(enable: Boolean) {
        viewModelScope.launch { enableScreenshots(enable) }
    }

    fun updateScramblePinLayout(enable: Boolean) {
        viewModelScope.launch { enableScramblePinLayout(enable) }
    }

    fun updateAppLock(enable: Boolean) {
        viewModelScope.launch { appLock(enable) }
    }

    fun updateAskForStrongBoxKeyCreation(enable: Boolean) {
        viewModelScope.launch { askForStrongBoxKeyCreation(enable) }
    }

    class Factory(
        private val experimentalKeyCreation: ExperimentalKeyCreation,
        private val strongBoxKey: StrongBoxKey,
        private val askForStrongBoxKeyCreation: AskForStrongBoxKeyCreation,
        private val allowKeyboard: AllowKeyboard,
        private val enableScreenshots: EnableScreenshots,
        private val enableScramblePinLayout: EnableScramblePinLayout,
        private val appLock: EnableAppLock,
        private val getSettings: GetSettings
    ) : ViewModelProvider.Factory {
        /**
         * isAssignableFrom passes for SettingsViewModel or any supertype, so asking for
         * ViewModel::class.java also yields a SettingsViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
                // The unchecked cast is covered by the class check above.
                @Suppress("UNCHECKED_CAST")
                return SettingsViewModel(
                    experimentalKeyCreation,
                    strongBoxKey,
                    askForStrongBoxKeyCreation,
                    allowKeyboard,
                    enableScreenshots,
                    enableScramblePinLayout,
                    appLock,
                    getSettings
                ) as T
            }
            // Any unrelated ViewModel class fails here instead of being built.
            throw IllegalStateException("Unknown ViewModel class: $modelClass")
        }
    }
}
