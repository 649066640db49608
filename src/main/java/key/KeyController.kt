/*
 * Forwards screen actions to the activity set into its lateinit field. It holds no state of its
 * own.
 */
package key

import de.quaravik.openPasskeyAuth.ui.KeyManagingActivity

/** The actions the key screen offers, run on its activity. */
class KeyController {
    lateinit var activity: KeyManagingActivity

    /** Verifies the key's PIN; a wrong PIN opens the PIN entry again. */
    fun submitPin(pin: String) = activity.submitPin(pin, true)

    /** Closes the reconnect dialog and runs the pending PIN request again, if there is one. */
    fun retry() {
        activity.reconnectDialogVisible.value = false
        activity.pinRetryAction?.invoke()
    }

    /**
     * Hides the dialog without running pinRetryAction, which stays set.
     */
    fun dismissReconnect() {
        activity.reconnectDialogVisible.value = false
    }
}
