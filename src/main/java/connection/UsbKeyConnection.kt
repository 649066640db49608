/*
 * Treats a claimed USB interface as a KeyConnection. Liveness is checked against the manager's
 * current device list, and close undoes both the claim and the open.
 */
package connection

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import de.dranonor.hw.fido2.internal.ctap2.Ctap2Authenticator

/** A key on an opened USB device whose CTAPHID interface is claimed. */
class UsbKeyConnection(
    private val usbManager: UsbManager,
    private val device: UsbDevice,
    private val usbConnection: UsbDeviceConnection,
    private val usbInterface: UsbInterface,
    override val authenticator: Ctap2Authenticator,
) : KeyConnection {

    /** False once the device is unplugged (no longer in the device list) or the key stops answering. */
    override fun isConnected(): Boolean =
        usbManager.deviceList.containsKey(device.deviceName) && authenticator.isConnected

    override fun close() {
        // The interface is released first because releaseInterface needs the connection still
        // open.
        usbConnection.releaseInterface(usbInterface)
        usbConnection.close()
    }
}
