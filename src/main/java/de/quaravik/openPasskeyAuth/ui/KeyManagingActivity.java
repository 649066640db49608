package de.quaravik.openPasskeyAuth.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import androidx.activity.compose.ComponentActivityKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import connection.KeyConnection;
import connection.UsbKeyConnection;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.Job;

import kotlin.NoWhenBranchMatchedException;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import handlers.PermissionReceiver;
import handlers.PinRequestTask;
import handlers.ScreenContent;
import handlers.ScreenContentKt;
import handlers.UsbConnectTask;

import java.util.ArrayList;
import java.util.Collection;

import key.KeyApp;
import key.KeyController;
import key.Session;

import lambdas.PinRequest;

import nfc.NfcTagHandler;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

import usb.UsbDevices;

import v4.ProgressInfo;

/**
 * Activity that connects to a security key over USB or NFC and publishes connection, status,
 * dialog and progress data as state values for the composed screen.
 */
public final class KeyManagingActivity extends BaseActivity {

    public KeyController keyController;
    public UsbManager usbManager;

    public NfcAdapter nfcAdapter;

    public KeyApp keyApp;
    public Session session;

    public KeyConnection connection;

    public boolean connectionLost;

    public boolean permissionRequested;

    public Function0<Unit> pinRetryAction;

    public final MutableState<Boolean> reconnectDialogVisible = SnapshotStateKt.mutableStateOf(Boolean.FALSE, SnapshotStateKt.structuralEqualityPolicy());

    public final MutableState<Boolean> loading = SnapshotStateKt.mutableStateOf(Boolean.FALSE, SnapshotStateKt.structuralEqualityPolicy());

    public final MutableState<Object> dialogState = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());

    public final MutableState<String> statusTitle = SnapshotStateKt.mutableStateOf("", SnapshotStateKt.structuralEqualityPolicy());

    public final MutableState<String> statusMessage = SnapshotStateKt.mutableStateOf("", SnapshotStateKt.structuralEqualityPolicy());

    public final MutableState<Object> selectedItem = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
    public final MutableState<String> connectionStatus = SnapshotStateKt.mutableStateOf("", SnapshotStateKt.structuralEqualityPolicy());

    public final CoroutineScope scope;
    public final MutableState<Integer> selectedTab;
    public final MutableState<ProgressInfo> progress;

    public final MutableState<Boolean> refreshing;
    public final PermissionReceiver usbPermissionReceiver;
    public final PermissionReceiver usbAttachReceiver;

    public KeyManagingActivity() {
        CoroutineContext scopeContext = Dispatchers.getIO();
        Job job = JobKt.Job((Job) null);
        scopeContext.getClass();
        // The scope runs on the IO context plus its own new job, so cancelling it in onDestroy
        // stops every task launched from this activity.
        this.scope = CoroutineScopeKt.CoroutineScope(scopeContext.plus(job));
        this.selectedTab = SnapshotStateKt.mutableStateOf(0, SnapshotStateKt.structuralEqualityPolicy());
        this.progress = SnapshotStateKt.mutableStateOf(new ProgressInfo(), SnapshotStateKt.structuralEqualityPolicy());
        this.refreshing = SnapshotStateKt.mutableStateOf(Boolean.FALSE, SnapshotStateKt.structuralEqualityPolicy());
        this.usbPermissionReceiver = new PermissionReceiver(this, 1);
        this.usbAttachReceiver = new PermissionReceiver(this, 0);
    }

    /**
     * Closes the connection first, then clears the connection, session and app together so no
     * stale session outlives its transport. The status is refreshed last so it reads as not
     * connected.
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
        // This flag stops updateStatus from replacing the connection-lost title with the
        // waiting-for-key title.
        keyManagingActivity.connectionLost = true;
        MutableState<String> mutableStateValue = keyManagingActivity.statusTitle;
        String string = keyManagingActivity.getString(de.quaravik.openPasskeyAuth.R.string.connection_lost);
        string.getClass();
        mutableStateValue.setValue(string);
        MutableState<String> mutableStateValue2 = keyManagingActivity.statusMessage;
        String string2 = keyManagingActivity.getString(de.quaravik.openPasskeyAuth.R.string.waiting_reconnection);
        string2.getClass();
        mutableStateValue2.setValue(string2);
        keyManagingActivity.reconnectDialogVisible.setValue(Boolean.TRUE);
    }

    /**
     * True only for a USB connection that reports itself disconnected. A null or NFC connection
     * gives false.
     */
    public static final boolean isUsbDisconnected(KeyManagingActivity keyManagingActivity) {
        KeyConnection keyConnection = keyManagingActivity.connection;
        return (keyConnection instanceof UsbKeyConnection) && !((UsbKeyConnection) keyConnection).isConnected();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Object systemService = getSystemService("usb");
        systemService.getClass();
        this.usbManager = (UsbManager) systemService;
        KeyController keyController = new KeyController();
        keyController.activity = this;
        this.keyController = keyController;
        // The permission receiver stays registered for the whole lifetime of the activity and is
        // only removed in onDestroy. Its action must match the intent built in
        // requestUsbPermission.
        registerReceiver(this.usbPermissionReceiver, new IntentFilter("com.example.keyapp.USB_PERMISSION"), 4);
        // Fills the status values before the screen is first composed.
        updateStatus();
        ScreenContent screenContent = new ScreenContent();
        screenContent.activity = this;
        ComponentActivityKt.setContent(this, null, ScreenContentKt.composableBlock(screenContent));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered. The attach receiver is
        // normally already removed in onPause, so both calls swallow that failure.
        try {
            unregisterReceiver(this.usbPermissionReceiver);
        } catch (Exception unused) {
        }
        try {
            unregisterReceiver(this.usbAttachReceiver);
        } catch (Exception unused2) {
        }
        CoroutineScopeKt.cancel(this.scope, null);
        // The open USB or NFC link is closed with the screen.
        resetConnection(this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (action != null) {
            int hashCode = action.hashCode();
            // The hash comparison only narrows the action; equals decides, so a hash collision
            // cannot match the wrong action.
            if (hashCode != -1634370981) {
                if (hashCode == -2114103349 && action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    UsbDevice usbDevice = intent.getParcelableExtra("device", UsbDevice.class);
                    // An attach intent without a device extra is ignored.
                    if (usbDevice != null) {
                        handleUsbDevice(usbDevice);
                        return;
                    }
                    return;
                }
                return;
            }
            if (action.equals("android.nfc.action.TECH_DISCOVERED")) {
                Tag tag = intent.getParcelableExtra("android.nfc.extra.TAG", Tag.class);
                if (tag != null) {
                    // NFC work runs on the activity scope, so it is cancelled when the activity is
                    // destroyed.
                    BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new NfcTagHandler(this, tag));
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        NfcAdapter nfcAdapter = this.nfcAdapter;
        if (nfcAdapter != null) {
            // Foreground dispatch and the attach receiver are active only while the activity is
            // resumed. onResume turns both on again.
            nfcAdapter.disableForegroundDispatch(this);
        }
        try {
            unregisterReceiver(this.usbAttachReceiver);
        } catch (Exception unused) {
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        NfcAdapter nfcAdapter = this.nfcAdapter;
        if (nfcAdapter != null) {
            // Only tags that offer IsoDep are routed back to this activity through onNewIntent.
            nfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, new Intent(this, KeyManagingActivity.class).addFlags(536870912), 167772160), new IntentFilter[]{new IntentFilter("android.nfc.action.TECH_DISCOVERED")}, new String[][]{new String[]{IsoDep.class.getName()}});
        }
        registerReceiver(this.usbAttachReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED"), 4);
        KeyConnection keyConnection = this.connection;
        // Auto-connect is tried only when there is no live connection.
        if (keyConnection == null || !keyConnection.isConnected()) {
            UsbManager usbManager = this.usbManager;
            if (usbManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("usbManager");
                throw null;
            }
            Collection<UsbDevice> collectionValues = usbManager.getDeviceList().values();
            collectionValues.getClass();
            ArrayList arrayList = new ArrayList();
            for (Object obj : collectionValues) {
                UsbDevice usbDevice = (UsbDevice) obj;
                usbDevice.getClass();
                if (UsbDevices.isSupported(usbDevice)) {
                    arrayList.add(obj);
                }
            }
            // A connection is attempted only when exactly one supported device is attached. With
            // none or several, the activity waits for an attach event.
            if (arrayList.size() == 1) {
                UsbDevice usbDevice2 = (UsbDevice) CollectionsKt.first(arrayList);
                UsbManager usbManager2 = this.usbManager;
                if (usbManager2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("usbManager");
                    throw null;
                }
                if (usbManager2.hasPermission(usbDevice2)) {
                    usbDevice2.getClass();
                    connectUsb(usbDevice2);
                } else if (!this.permissionRequested) {
                    usbDevice2.getClass();
                    requestUsbPermission(usbDevice2);
                }
            }
        }
        // Covers the case where the activity was launched by a USB attach intent rather than
        // receiving it in onNewIntent. A live connection or a pending permission request is kept.
        if (Intrinsics.areEqual(getIntent().getAction(), "android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            UsbDevice usbDevice3 = getIntent().getParcelableExtra("device", UsbDevice.class);
            if (usbDevice3 != null && (this.connection == null || !this.connection.isConnected()) && !this.permissionRequested) {
                handleUsbDevice(usbDevice3);
            }
        }
    }

    public final void updateStatus() {
        KeyConnection keyConnection = this.connection;
        boolean isConnected = keyConnection != null && keyConnection.isConnected();
        String string;
        if (isConnected) {
            // Ordinal 0 is shown as USB and 1 as NFC. Any other transport is unreachable.
            int ordinal = keyConnection.transport().ordinal();
            if (ordinal == 0) {
                string = getString(de.quaravik.openPasskeyAuth.R.string.using_usb);
            } else if (ordinal == 1) {
                string = getString(de.quaravik.openPasskeyAuth.R.string.using_nfc);
            } else {
                throw new NoWhenBranchMatchedException();
            }
        } else {
            string = getString(de.quaravik.openPasskeyAuth.R.string.not_connected);
        }
        string.getClass();
        this.connectionStatus.setValue(string);
        // The title changes to waiting-for-key only when there is no connection and no
        // lost-connection notice, so that notice stays visible until it is cleared elsewhere.
        if (isConnected || this.connectionLost) {
            return;
        }
        String string2 = getString(de.quaravik.openPasskeyAuth.R.string.waiting_for_key);
        string2.getClass();
        this.statusTitle.setValue(string2);
    }

    public final void connectUsb(UsbDevice usbDevice) {
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UsbConnectTask(this, usbDevice));
    }

    public final void handleUsbDevice(UsbDevice usbDevice) {
        // Unsupported devices are ignored without asking for permission.
        if (UsbDevices.isSupported(usbDevice)) {
            UsbManager usbManager = this.usbManager;
            if (usbManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("usbManager");
                throw null;
            }
            if (usbManager.hasPermission(usbDevice)) {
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
        // Keeps the pin and retry flag so the same request can be run again later through
        // pinRetryAction.
        this.pinRetryAction = pinRequest;
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PinRequestTask(this, retry, pin));
    }

    public final void requestUsbPermission(UsbDevice usbDevice) {
        this.permissionRequested = true;
        Intent intent = new Intent("com.example.keyapp.USB_PERMISSION");
        // Limiting the intent to this package means only this app receives the permission result.
        intent.setPackage(getPackageName());
        PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, intent, 167772160);
        UsbManager usbManager = this.usbManager;
        if (usbManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("usbManager");
            throw null;
        }
        usbManager.requestPermission(usbDevice, broadcast);
    }
}
