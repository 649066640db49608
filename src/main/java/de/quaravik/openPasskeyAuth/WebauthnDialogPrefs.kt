/*
 * Suspends for the first emission of the shared user preferences flow, stores it in the caller's
 * reference holder and logs it.
 */
package de.quaravik.openPasskeyAuth

import android.util.Log
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref

suspend fun loadWebauthnDialogPrefs(prefs: Ref.ObjectRef<UserPreferences>): Int {
    return try {
        prefs.element = Locator.userPreferencesRepository.userPreferences.first()
        Log.d("OPA", "Load prefs: ${prefs.element}")
    } catch (e: Exception) {
        // Failures are only logged here, and the caller sees prefs.element unchanged.
        Log.e("OpenPasskeyAuthActivity", "Error loading scramblePinLayout: ${e.message}", e)
    }
}
