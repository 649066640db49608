/*
 * Suspends until the preferences repository emits once, stores that value in the caller-supplied
 * reference and logs it; if loading throws, the exception is logged and the reference keeps its
 * earlier value.
 */
package de.quaravik.openPasskeyAuth.ui

import android.util.Log

import de.quaravik.openPasskeyAuth.Locator
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.first

internal suspend fun loadWebauthnPrefs(prefs: Ref.ObjectRef<UserPreferences?>): Int {
    return try {
        prefs.element = Locator.userPreferencesRepository.userPreferences.first()
        Log.d("OPA", "Load prefs: ${prefs.element}")
    } catch (e: Exception) {
        Log.e("OpenPasskeyAuthActivity", "Error loading scramblePinLayout: ${e.message}", e)
    }
}
