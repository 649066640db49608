/*
 * Connects a USB security key and then watches it. invoke builds the link inside connectTask,
 * which installs it as the activity's connection. Afterwards invoke polls for an unplug every 200
 * ms, for as long as that connection is still the current one. connectedKey picks the
 * authenticator the SDK already holds for a transport. connectTask is also used by the NFC path,
 * so both transports leave a fresh KeyApp and Session, and set statusMessage and PinDialog from
 * whether the key has a PIN.
 */
package handlers

import android.hardware.usb.UsbDevice
import connection.KeyConnection
import connection.UsbKeyConnection
import de.dranonor.hw.SecurityKeyManager
import de.dranonor.hw.fido2.internal.ctap2.Ctap2Authenticator
import de.dranonor.hw.internal.transport.SecurityKeyInfo
import de.quaravik.openPasskeyAuth.R
import de.quaravik.openPasskeyAuth.ui.KeyManagingActivity
import key.KeyApp
import key.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import usb.UsbDevices
import java.io.IOException

/**
 * Opens a permitted USB security key, claims its CTAPHID interface and uses the key of USB transport
 * that is connected to the SecurityKeyManager. Then it watches the link until the key is unplugged.
 */
class UsbConnectTask(private val activity: KeyManagingActivity, private val device: UsbDevice) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The attach intent and the auto-connect in onResume may both start a task: the first one
        // connects, a later one finds the live connection and ends.
        val connection = synchronized(activity) {
            // synchronized is inline, so this return ends invoke itself without opening the
            // device.
            if (activity.connection?.isConnected() == true) return
            // connectTask runs while the activity's lock is held, so the check above and the
            // installing of the new connection act as one step against a second task.
            connectTask(activity) {
                val usbInterface = UsbDevices.findKeyInterface(device) ?: throw IOException("no CTAPHID interface")
                val usbConnection = activity.usbManager.openDevice(device) ?: throw IOException("the device cannot be opened")
                val key = connectedKey(SecurityKeyInfo.TransportType.USB)
                // Both failures close the opened device connection before throwing. The
                // IOException reaches connectTask, which shows it and returns null.
                if (key == null || !usbConnection.claimInterface(usbInterface, true)) {
                    usbConnection.close()
                    throw IOException(if (key == null) "the key does not answer" else "the key is in use")
                }
                UsbKeyConnection(activity.usbManager, device, usbConnection, usbInterface, key)
            }
        } ?: return
        // The identity check stops this loop once a newer connection replaces this one, so a stale
        // task never resets a link it did not open.
        while (scope.isActive && activity.connection === connection) {
            if (KeyManagingActivity.isUsbDisconnected(activity)) {
                KeyManagingActivity.showConnectionLost(activity)
                KeyManagingActivity.resetConnection(activity)
                return
            }
            delay(UNPLUG_POLL_MILLIS)
        }
    }

    private companion object {
        /**
         * An unplug is noticed at most about this many milliseconds late.
         */
        const val UNPLUG_POLL_MILLIS = 200L
    }
}

/** The key of the given transport connected to the SDK, or null. */
fun connectedKey(transport: SecurityKeyInfo.TransportType): Ctap2Authenticator? =
    SecurityKeyManager.getInstance().connectedKey?.takeIf { it.transportType() == transport }

/**
 * Runs [open] with the loading indicator on and makes the opened link the activity's connection, with
 * a new KeyApp and Session; a key with a PIN asks for it. A failure is reported in the status message.
 */
fun connectTask(activity: KeyManagingActivity, open: () -> KeyConnection): KeyConnection? {
    activity.loading.value = true
    try {
        val connection = open()
        val keyApp = KeyApp(connection)
        // isPinSet is asked before anything on the activity changes, so an IOException here leaves
        // the previous connection in place.
        val pinSet = keyApp.isPinSet()
        // This runs before the new fields are written, so the reset applies to the previous link
        // and not to this one.
        KeyManagingActivity.resetConnection(activity)
        activity.connection = connection
        activity.keyApp = keyApp
        activity.session = Session()
        activity.connectionLost = false
        activity.statusTitle.value = activity.getString(R.string.hardware_key)
        activity.statusMessage.value = if (pinSet) activity.getString(R.string.key_pin_required) else ""
        activity.dialogState.value = if (pinSet) PinDialog else null
        activity.updateStatus()
        return connection
    } catch (e: IOException) {
        activity.statusMessage.value = activity.getString(R.string.key_error, e.message)
        return null
    } finally {
        activity.loading.value = false
    }
}
