/*
 * Scans a USB device's interfaces for the first one of HID class that has interrupt endpoints in
 * both directions. isSupported only asks whether such an interface exists.
 */
package usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface

object UsbDevices {

    /**
     * A security key speaks CTAPHID: it offers a HID interface with one interrupt IN and one
     * interrupt OUT endpoint. Other USB devices (and HID devices without an OUT endpoint, such as
     * keyboards) are not supported.
     */
    @JvmStatic
    fun isSupported(device: UsbDevice): Boolean = findKeyInterface(device) != null

    /** The device's CTAPHID interface, or null when it has none. */
    @JvmStatic
    fun findKeyInterface(device: UsbDevice): UsbInterface? =
        (0 until device.interfaceCount).map { device.getInterface(it) }.firstOrNull { usbInterface ->
            val endpoints = (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_INT }
            // Only interrupt endpoints count, so a HID interface whose OUT endpoint is of bulk
            // type is skipped. When two interfaces match, the lower index wins.
            usbInterface.interfaceClass == UsbConstants.USB_CLASS_HID &&
                endpoints.any { it.direction == UsbConstants.USB_DIR_IN } &&
                endpoints.any { it.direction == UsbConstants.USB_DIR_OUT }
        }
}
