/*
 * Runs one PIN check as a suspending task against key state shared through the activity. It reads
 * keyApp, session and connection from the activity, keeps the loading flag on for the call, and
 * writes the outcome into statusMessage and dialogState, which the screen renders.
 */
package handlers

import de.dranonor.hw.fido2.internal.ctap2.Ctap2Exception
import de.dranonor.hw.fido2.internal.ctap2.CtapErrorResponse
import de.quaravik.openPasskeyAuth.R
import de.quaravik.openPasskeyAuth.ui.KeyManagingActivity
import kotlinx.coroutines.CoroutineScope
import java.io.IOException

/**
 * Verifies the PIN on the connected key and so unlocks its session. A wrong PIN is reported with the
 * retries left and, with [retry], the PIN entry opens again; the retry action is kept for it. A lost
 * link shows the connection-lost notice and keeps the retry action for after reconnection.
 */
class PinRequestTask(private val activity: KeyManagingActivity, private val retry: Boolean, private val pin: String) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val keyApp = activity.keyApp
        val session = activity.session
        // A null connection also counts as lost, since `?.isConnected() != true` is true for null.
        if (keyApp == null || session == null || activity.connection?.isConnected() != true) {
            KeyManagingActivity.showConnectionLost(activity)
            KeyManagingActivity.resetConnection(activity)
            return
        }
        activity.loading.value = true
        try {
            keyApp.verifyPin(pin, session)
            // A verified PIN drops the stored retry action, so a later Retry in the reconnect
            // dialog has nothing to run.
            activity.pinRetryAction = null
            activity.dialogState.value = null
            activity.statusMessage.value = activity.getString(R.string.key_unlocked)
        } catch (e: Ctap2Exception) {
            activity.statusMessage.value = if (e.errorCode() == CtapErrorResponse.CTAP2_ERR_PIN_INVALID)
                activity.getString(R.string.key_pin_wrong, e.pinRetries() ?: 0)
            else
                activity.getString(R.string.key_error, e.message)
            // Any other CTAP error, or retry being false, clears dialogState, so the PIN entry
            // closes.
            activity.dialogState.value = if (retry && e.errorCode() == CtapErrorResponse.CTAP2_ERR_PIN_INVALID) PinDialog else null
        } catch (e: IOException) {
            KeyManagingActivity.showConnectionLost(activity)
            KeyManagingActivity.resetConnection(activity)
        } finally {
            activity.loading.value = false
        }
    }
}
