/*
 * Receives USB broadcasts for KeyManagingActivity and forwards the device. The mode given at
 * construction decides whether to act on a permission result or on an attach. It writes the
 * activity's permissionRequested and statusMessage directly.
 */
package handlers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import de.quaravik.openPasskeyAuth.R
import de.quaravik.openPasskeyAuth.ui.KeyManagingActivity

/**
 * The activity's USB receivers. Mode [PERMISSION] takes the result of the permission request:
 * granted connects, denied is reported. Mode [ATTACH] hands an attached device to the activity.
 */
class PermissionReceiver(private val activity: KeyManagingActivity, private val mode: Int) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts that carry no device extra are ignored. This class-typed getParcelableExtra
        // overload needs API 33 or newer.
        val device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java) ?: return
        if (mode == PERMISSION) {
            // The request is answered, so a later resume may ask again.
            activity.permissionRequested = false
            // A missing grant extra counts as denied.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                activity.connectUsb(device)
            else
                activity.statusMessage.value = activity.getString(R.string.usb_permission_denied)
        } else {
            // Every mode other than PERMISSION takes this branch, not only ATTACH.
            activity.handleUsbDevice(device)
        }
    }

    companion object {
        /**
         * The two values the mode argument takes.
         */
        const val ATTACH = 0
        const val PERMISSION = 1
    }
}
