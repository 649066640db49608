/*
 * Manages one hardware key connection over USB or NFC for a Compose screen. Its state lives in
 * MutableState fields the UI reads, and its blocking work runs on an IO coroutine scope. onResume
 * turns on NFC foreground dispatch, listens for USB attach, and connects on its own when exactly
 * one supported USB device is plugged in. onNewIntent sends attach and tag intents on to the USB
 * or NFC paths. handleUsbDevice either connects or asks for USB permission. The connection,
 * session and keyApp fields are set and cleared together, and updateStatus turns them into the
 * connection text.
 */
package de.quaravik.openPasskeyAuth.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import androidx.activity.compose.ComponentActivityKt;

import connection.KeyConnection;
import connection.UsbKeyConnection;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import handlers.PermissionReceiver;
import handlers.PinRequestTask;
import handlers.ScreenContent;
import handlers.ScreenContentKt;
import handlers.UsbConnectTask;

import java.util.ArrayList;

import key.KeyApp;
import key.KeyController;
import key.Session;

import lambdas.PinRequest;

import nfc.NfcTagHandler;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

import de.quaravik.openPasskeyAuth.R;

import usb.UsbDevices;

import v4.ProgressInfo;

/**
 * The Compose content set in onCreate reads the MutableState fields, so writing their values is
 * how this class changes what is shown.
 */
public final class KeyManagingActivity extends BaseActivity {

    public KeyController keyController;
    public UsbManager usbManager;

    public NfcAdapter nfcAdapter;

    public KeyApp keyApp;
    public Session session;

    public KeyConnection connection;

    /**
     * Set by showConnectionLost; while it is true, updateStatus leaves statusTitle alone so the
     * lost-connection title is not replaced by the waiting title.
     */
    public boolean connectionLost;

    /**
     * Set before each permission request. onResume checks it so it does not ask again, but
     * handleUsbDevice does not check it.
     */
    public boolean permissionRequested;

    /**
     * Holds the PinRequest built by the latest submitPin call, carrying the same pin and retry
     * flag that were passed to the launched task.
     */
    public Function0<Unit> pinRetryAction;

    /**
     * Turned on by showConnectionLost together with the lost-connection title and message.
     */
    public final MutableState<Boolean> reconnectDialogVisible = SnapshotStateKt.mutableStateOf(Boolean.FALSE, SnapshotStateKt.structuralEqualityPolicy());

    public final MutableState<Boolean> loading = SnapshotStateKt.mutableStateOf(Boolean.FALSE, SnapshotStateKt.structuralEqualityPolicy());

    public final MutableState<Object> dialogState = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());

    public final MutableState<String> statusTitle = SnapshotStateKt.mutableStateOf("", SnapshotStateKt.structuralEqualityPolicy());

    public final MutableState<String> statusMessage = SnapshotStateKt.mutableStateOf("", SnapshotStateKt.structuralEqualityPolicy());

    public final MutableState<Object> selectedItem = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
    /**
     * Written only by updateStatus, with the USB, NFC or not-connected text.
     */
    public final MutableState<String> connectionStatus = SnapshotStateKt.mutableStateOf("", SnapshotStateKt.structuralEqualityPolicy());

    public final CoroutineScope scope;
    public final MutableState<Integer> selectedTab;
    public final MutableState<ProgressInfo> progress;

    public final MutableState<Boolean> refreshing;
    public final PermissionReceiver usbPermissionReceiver;
    public final PermissionReceiver usbAttachReceiver;

    public KeyManagingActivity() {
        // Job(null) has no parent, so nothing else cancels this scope; the cancel in onDestroy is
        // what stops every task launched on it.
        this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(JobKt.Job(null)));
        this.selectedTab = SnapshotStateKt.mutableStateOf(0, SnapshotStateKt.structuralEqualityPolicy());
        this.progress = SnapshotStateKt.mutableStateOf(new ProgressInfo(), SnapshotStateKt.structuralEqualityPolicy());
        this.refreshing = SnapshotStateKt.mutableStateOf(Boolean.FALSE, SnapshotStateKt.structuralEqualityPolicy());
        // Both receivers share one class in different modes. The permission receiver lives from
        // onCreate to onDestroy, while the attach receiver is registered only between onResume and
        // onPause.
        this.usbPermissionReceiver = new PermissionReceiver(this, PermissionReceiver.PERMISSION);
        this.usbAttachReceiver = new PermissionReceiver(this, PermissionReceiver.ATTACH);
    }

    /**
     * Closes the link and clears connection, session and keyApp at once, so no session outlives
     * the connection it was opened on. updateStatus then shows the not-connected text.
     */
    public static final void resetConnection(final KeyManagingActivity keyManagingActivity) {
        KeyConnection keyConnection = keyManagingActivity.connection;
        if (keyConnection != null) {
            keyConnection.close();
        }
        keyManagingActivity.connection = null;
        keyManagingActivity.session = null;
        keyManagingActivity.keyApp = null;
        keyManagingActivity.updateStatus();
    }

    public static final void showConnectionLost(KeyManagingActivity keyManagingActivity) {
        keyManagingActivity.connectionLost = true;
        keyManagingActivity.statusTitle.setValue(keyManagingActivity.getString(R.string.connection_lost));
        keyManagingActivity.statusMessage.setValue(keyManagingActivity.getString(R.string.waiting_reconnection));
        keyManagingActivity.reconnectDialogVisible.setValue(Boolean.TRUE);
    }

    /**
     * Returns false for a null connection and for an NFC connection; only a USB connection that
     * reports it is not connected gives true.
     */
    public static final boolean isUsbDisconnected(KeyManagingActivity keyManagingActivity) {
        KeyConnection keyConnection = keyManagingActivity.connection;
        return (keyConnection instanceof UsbKeyConnection) && !((UsbKeyConnection) keyConnection).isConnected();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Must run before onResume, which reads usbManager without a null check.
        this.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        KeyController keyController = new KeyController();
        keyController.activity = this;
        this.keyController = keyController;
        // The receiver is not exported, which is why requestUsbPermission limits its broadcast
        // intent to this package.
        registerReceiver(this.usbPermissionReceiver, new IntentFilter("com.example.keyapp.USB_PERMISSION"), Context.RECEIVER_NOT_EXPORTED);
        // Runs before setContent so the first frame already has connection and status text.
        updateStatus();
        ScreenContent screenContent = new ScreenContent();
        screenContent.activity = this;
        ComponentActivityKt.setContent(this, null, ScreenContentKt.composableBlock(screenContent));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(this.usbPermissionReceiver);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(this.usbAttachReceiver);
        } catch (Exception ignored) {
        }
        // The scope is cancelled before the connection is closed, so launched tasks are asked to
        // stop before their link goes away.
        CoroutineScopeKt.cancel(this.scope, null);
        // The open USB or NFC link is closed with the screen.
        resetConnection(this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // The class-typed getParcelableExtra overload needs API level 33 or later.
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
            if (usbDevice != null) {
                handleUsbDevice(usbDevice);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class);
            if (tag != null) {
                // Tag I/O blocks, so it runs on the IO scope rather than on the main thread.
                BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new NfcTagHandler(this, tag));
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        NfcAdapter nfcAdapter = this.nfcAdapter;
        if (nfcAdapter != null) {
            // Foreground dispatch has to be turned off before the activity leaves the foreground;
            // it is turned back on in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
        try {
            unregisterReceiver(this.usbAttachReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        NfcAdapter nfcAdapter = this.nfcAdapter;
        if (nfcAdapter != null) {
            // FLAG_ACTIVITY_SINGLE_TOP sends tag intents to this instance's onNewIntent.
            // FLAG_MUTABLE lets the system add the tag extra. The tech list accepts only IsoDep
            // tags.
            nfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, new Intent(this, KeyManagingActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE), new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)}, new String[][]{new String[]{IsoDep.class.getName()}});
        }
        registerReceiver(this.usbAttachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED), Context.RECEIVER_NOT_EXPORTED);
        KeyConnection keyConnection = this.connection;
        // Auto-connect is tried only when there is no live connection.
        if (keyConnection == null || !keyConnection.isConnected()) {
            ArrayList<UsbDevice> supportedDevices = new ArrayList<>();
            for (UsbDevice usbDevice : this.usbManager.getDeviceList().values()) {
                if (UsbDevices.isSupported(usbDevice)) {
                    supportedDevices.add(usbDevice);
                }
            }
            // With zero or two or more supported devices nothing happens here. For example, two
            // supported keys plugged in means the user has to pick through an attach event.
            if (supportedDevices.size() == 1) {
                UsbDevice device = supportedDevices.get(0);
                if (this.usbManager.hasPermission(device)) {
                    connectUsb(device);
                } else if (!this.permissionRequested) {
                    requestUsbPermission(device);
                }
            }
        }
        // Covers the case where the activity was launched by a USB attach intent rather than
        // receiving it in onNewIntent. A live connection or a pending permission request is kept.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getIntent().getAction())) {
            UsbDevice attachedDevice = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
            // Skipped while a permission request is pending, so resuming after the system
            // permission dialog does not ask a second time.
            if (attachedDevice != null && (this.connection == null || !this.connection.isConnected()) && !this.permissionRequested) {
                handleUsbDevice(attachedDevice);
            }
        }
    }

    public final void updateStatus() {
        KeyConnection keyConnection = this.connection;
        boolean isConnected = keyConnection != null && keyConnection.isConnected();
        String connectionText;
        if (isConnected) {
            // The switch covers both transport values and has no default, so a new transport value
            // would stop it from compiling.
            connectionText = switch (keyConnection.transport()) {
                case USB -> getString(R.string.using_usb);
                case NFC -> getString(R.string.using_nfc);
            };
        } else {
            connectionText = getString(R.string.not_connected);
        }
        this.connectionStatus.setValue(connectionText);
        // Leaves statusTitle untouched while connected or after a lost connection, so it does not
        // overwrite the key's own status or the lost-connection title.
        if (isConnected || this.connectionLost) {
            return;
        }
        this.statusTitle.setValue(getString(R.string.waiting_for_key));
    }

    public final void connectUsb(UsbDevice usbDevice) {
        // Returns at once; UsbConnectTask does the opening on the IO scope.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UsbConnectTask(this, usbDevice));
    }

    public final void handleUsbDevice(UsbDevice usbDevice) {
        // Unsupported devices are ignored without any status change.
        if (UsbDevices.isSupported(usbDevice)) {
            if (this.usbManager.hasPermission(usbDevice)) {
                connectUsb(usbDevice);
            } else {
                requestUsbPermission(usbDevice);
            }
        }
    }

    public final void submitPin(String pin, boolean retry) {
        PinRequest pinRequest = new PinRequest();
        pinRequest.activity = this;
        pinRequest.pin = pin;
        pinRequest.retry = retry;
        // The action is stored before the task starts, so it is already in place by the time the
        // task runs.
        this.pinRetryAction = pinRequest;
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PinRequestTask(this, retry, pin));
    }

    public final void requestUsbPermission(UsbDevice usbDevice) {
        this.permissionRequested = true;
        Intent intent = new Intent("com.example.keyapp.USB_PERMISSION");
        intent.setPackage(getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request.
        // FLAG_MUTABLE lets UsbManager fill in the device and grant extras.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        this.usbManager.requestPermission(usbDevice, permissionIntent);
    }
}
