/*
 * Tests the key managing screen against a software security key and a USB device described to
 * Robolectric's UsbManager shadow. attachKey connects the software key to SecurityKeyManager,
 * which carries the actual protocol, and registers a matching UsbDevice with the shadow. It then
 * launches the screen with the attach intent the system would send. The tests poll the screen's
 * observable state through await, and UsbPermissionDialogs counts permission requests so a test
 * can check that the system dialog would appear only once.
 */
package de.quaravik.openPasskeyAuth

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.dranonor.hw.SecurityKeyManager
import de.dranonor.hw.internal.transport.SecurityKeyInfo.TransportType
import de.dranonor.hw.stub.SoftwareSecurityKey
import de.quaravik.openPasskeyAuth.stub.SoftwareAndroidKeyStore
import de.quaravik.openPasskeyAuth.ui.KeyManagingActivity
import handlers.PinDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import org.xmlpull.v1.XmlPullParser

/** The system's UsbManager, counting the permission requests (each would show the system's dialog). */
@Implements(UsbManager::class)
class UsbPermissionDialogs : ShadowUsbManager() {
    /**
     * Replaces the shadow's method: it only records that a dialog would be shown, so permission
     * comes from addOrUpdateUsbDevice or the test's broadcast.
     */
    @Implementation
    protected fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) { shown++ }

    /**
     * Static, so it outlives a single test; setUp resets it to 0.
     */
    companion object { var shown = 0 }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPermissionDialogs::class])
class KeyManagingActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private val usb get() = shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager)
    /**
     * Both stay null in tests that never create them, and tearDown then skips them.
     */
    private var controller: ActivityController<KeyManagingActivity>? = null
    private var key: SoftwareSecurityKey? = null

    /**
     * The software keystore is installed before every test and uninstalled after it.
     */
    @Before fun setUp() { SoftwareAndroidKeyStore.install(); UsbPermissionDialogs.shown = 0 }

    @After fun tearDown() {
        // The activity is stopped and destroyed before the key disconnects.
        controller?.pause()?.stop()?.destroy()
        key?.let { SecurityKeyManager.getInstance().disconnect(it) }
        SoftwareAndroidKeyStore.uninstall()
    }

    /** A USB device with a HID interface with interrupt IN and OUT endpoints, as a security key offers. */
    private fun securityKeyDevice(): UsbDevice {
        val hid = UsbInterface(0, 0, "FIDO", UsbConstants.USB_CLASS_HID, 0, 0)
        // Address 0x81 has the direction bit set, which makes it the IN endpoint and 0x01 the OUT
        // one; both are interrupt endpoints with 64-byte packets.
        hid.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 5),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 5)))
        val configuration = UsbConfiguration(1, "", 0x80, 50).apply { setInterfaces(arrayOf(hid)) }
        return UsbDevice.Builder("/dev/bus/usb/001/002", 0x1050, 0x0407, 0, 0, 0, "Maker", "Key", "1.0",
            arrayOf(configuration), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" })
    }

    /** Plugs a key (with the given PIN) in and starts the screen as the system does on USB attach. */
    private fun attachKey(pin: String?, permission: Boolean): Pair<KeyManagingActivity, UsbDevice> {
        // SecurityKeyManager talks to the software key; the UsbDevice only lets the screen see a
        // device and whether it has permission.
        key = SoftwareSecurityKey(TransportType.USB, pin).also { SecurityKeyManager.getInstance().connect(it) }
        val device = securityKeyDevice()
        // permission decides whether the shadow reports the device as already permitted.
        usb.addOrUpdateUsbDevice(device, permission)
        val intent = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, KeyManagingActivity::class.java)
            .putExtra(UsbManager.EXTRA_DEVICE, device)
        // The controller is kept for tearDown and for pausing and resuming within a test.
        controller = Robolectric.buildActivity(KeyManagingActivity::class.java, intent).setup()
        return controller!!.get() to device
    }

    private fun await(what: String, condition: () -> Boolean) {
        // Checks the condition before each idle, so a state already reached returns at once; it
        // gives up after 10 seconds, idling every 20 ms.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun withoutKeyTheScreenWaits() {
        // Started with no intent, the screen has no device to use.
        controller = Robolectric.buildActivity(KeyManagingActivity::class.java).setup()
        val activity = controller!!.get()
        assertEquals("Waiting for key", activity.statusTitle.value)
        assertEquals("Not connected", activity.connectionStatus.value)
        compose.onNodeWithText("Waiting for key").assertExists()
    }

    @Test
    fun permittedUsbKeyConnects() {
        // The system offers the screen for an attached key only through its meta-data's device filter.
        val route = app.packageManager.queryIntentActivities(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            .setPackage(app.packageName), PackageManager.GET_META_DATA).single().activityInfo
        assertEquals(KeyManagingActivity::class.java.name, route.name)
        // The meta-data entry named after the attach action points to the XML device filter.
        val filter = app.resources.getXml(route.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        // Advances the parser until it stands on the usb-device element or the document ends.
        while (filter.next() != XmlPullParser.END_DOCUMENT && filter.name != "usb-device") Unit
        // The filter matches by the HID interface class, given as its number in text.
        assertEquals(UsbConstants.USB_CLASS_HID.toString(), filter.getAttributeValue(null, "class"))

        val (activity, _) = attachKey(null, permission = true)
        await("USB connection") { activity.connectionStatus.value == "Using USB" }
        assertTrue(activity.connection!!.isConnected())
        // No dialog is open after connecting to a key without a PIN.
        assertEquals(null, activity.dialogState.value)
    }

    @Test
    fun usbKeyWithoutPermissionConnectsOnceGranted() {
        val (activity, device) = attachKey(null, permission = false)
        // Without permission the screen asks for it and opens no connection.
        assertTrue(activity.permissionRequested)
        assertEquals(null, activity.connection)
        // asked once, and not again while the question is open
        controller!!.pause().resume()
        assertEquals(1, UsbPermissionDialogs.shown)

        // The shadow now grants the device, and the broadcast with the screen's permission action
        // reports that the user agreed.
        usb.addOrUpdateUsbDevice(device, true)
        app.sendBroadcast(Intent("com.example.keyapp.USB_PERMISSION").setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        await("USB connection") { activity.connectionStatus.value == "Using USB" }
        assertFalse(activity.permissionRequested)
    }

    @Test
    fun pinUnlocksTheSessionAndAWrongPinCanBeRetried() {
        val (activity, _) = attachKey("1234", permission = true)
        // A key with a PIN opens PinDialog; === compares against that single object.
        await("PIN entry") { activity.dialogState.value === PinDialog }

        compose.onNodeWithText("PIN").performTextInput("0000")
        compose.onNodeWithText("Unlock").performClick()
        await("wrong PIN") { activity.statusMessage.value == "Wrong PIN, 7 tries left" }
        // The wrong PIN leaves the session locked and reports the tries remaining.
        assertFalse(activity.session!!.isUnlocked)
        // After the retry action the test waits for the count of 6 with the PIN dialog open again.
        activity.pinRetryAction!!.invoke()
        await("second wrong PIN") {
            activity.statusMessage.value == "Wrong PIN, 6 tries left" && activity.dialogState.value === PinDialog
        }

        compose.onNodeWithText("PIN").performTextInput("1234")
        compose.onNodeWithText("Unlock").performClick()
        // The task sets the message last, after the session is unlocked and the dialog closed.
        await("unlocked session") { activity.statusMessage.value == "Key unlocked" }
        assertTrue(activity.session!!.isUnlocked)
        assertEquals(null, activity.dialogState.value)
    }

    @Test
    fun removedKeyShowsConnectionLostAndTheReconnectDialog() {
        val (activity, device) = attachKey(null, permission = true)
        await("USB connection") { activity.connectionStatus.value == "Using USB" }

        usb.removeUsbDevice(device)
        // Both sides of the removal: the shadow loses the device and the software key stops
        // answering.
        key!!.unplug()
        // The dialog shows first; the reset that follows sets the connection status last.
        await("connection lost") {
            activity.reconnectDialogVisible.value && activity.connectionStatus.value == "Not connected"
        }
        assertEquals("Connection lost", activity.statusTitle.value)
        assertEquals("Not connected", activity.connectionStatus.value)
        // The lost connection is dropped, so the screen holds none until a key is attached again.
        assertEquals(null, activity.connection)
    }
}
