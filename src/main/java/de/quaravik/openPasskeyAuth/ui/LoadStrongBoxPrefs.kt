/*
 * Reads the first value the shared preferences repository emits into the caller's reference and
 * logs it; on any exception it logs the error and leaves the reference unchanged.
 */
package de.quaravik.openPasskeyAuth.ui

import android.util.Log

import de.quaravik.openPasskeyAuth.Locator
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.first

internal suspend fun loadStrongBoxPrefs(prefs: Ref.ObjectRef<UserPreferences?>): Int {
    return try {
        prefs.element = Locator.userPreferencesRepository.userPreferences.first()
        Log.d("OPA", "Load prefs: ${prefs.element}")
    } catch (e: Exception) {
        Log.e("OPA", "Error loading prefs: ${e.message}", e)
    }
}
