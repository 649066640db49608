/*
 * Holds one snapshot of the user's settings, the value type the repository stream emits.
 */
package de.quaravik.openPasskeyAuth.utils.preferences

/**
 * Missing values take defaults: only scramblePin starts true, and both unlock strings default to
 * empty rather than null.
 */
data class UserPreferences(
    val scramblePin: Boolean = true,
    val experimentalHardwareKeyCredentialCreation: Boolean = false,
    val allowScreenshots: Boolean = false,
    val allowKeyboard: Boolean = false,
    val strongBoxKey: Boolean = false,
    val askForStrongBoxOnKeyCreation: Boolean = false,
    val appLock: Boolean = false,
    val appUnlockSecret: String? = "",
    val appUnlockIV: String? = "",
)
