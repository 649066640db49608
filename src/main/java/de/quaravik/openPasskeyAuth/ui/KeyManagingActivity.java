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

import base.BaseActivity;

import checks.Checks;

import collections.CollectionUtils;

import composition.ComposableBlock;

import connection.KeyConnection;
import connection.UsbKeyConnection;

import content.ContentSetter;

import coroutines.AppDispatchers;
import coroutines.Coroutines;
import coroutines.Job;

import dispatcher.CoroutineDispatcher;

import errors.Failures;

import execution.ScopeContext;

import functions.Action;

import handlers.PermissionReceiver;
import handlers.PinRequestTask;
import handlers.ScreenContent;
import handlers.UsbConnectTask;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Collection;

import key.KeyApp;
import key.KeyController;
import key.Session;

import lambdas.PinRequest;

import nfc.NfcTagHandler;

import scope.CoroutineScope;
import scope.IoContext;

import state.MutableStateValue;
import state.StateFactory;

import usb.UsbDevices;

import util.ContextUtils;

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

    public Action pinRetryAction;

    public final MutableStateValue reconnectDialogVisible = StateFactory.mutableStateOf(Boolean.FALSE);

    public final MutableStateValue loading = StateFactory.mutableStateOf(Boolean.FALSE);

    public final MutableStateValue dialogState = StateFactory.mutableStateOf(null);

    public final MutableStateValue statusTitle = StateFactory.mutableStateOf("");

    public final MutableStateValue statusMessage = StateFactory.mutableStateOf("");

    public final MutableStateValue selectedItem = StateFactory.mutableStateOf(null);
    public final MutableStateValue connectionStatus = StateFactory.mutableStateOf("");

    public final CoroutineScope scope;
    public final MutableStateValue selectedTab;
    public final MutableStateValue progress;

    public final MutableStateValue refreshing;
    public final PermissionReceiver usbPermissionReceiver;
    public final PermissionReceiver usbAttachReceiver;

    public static final int STABILITY = 0;

    public KeyManagingActivity() {
        CoroutineDispatcher defaultDispatcher = AppDispatchers.defaultDispatcher;
        ScopeContext scopeContext = IoContext.context;
        Job job = Coroutines.newJob();
        scopeContext.getClass();
        // The scope runs on the IO context plus its own new job, so cancelling it in onDestroy
        // stops every task launched from this activity.
        this.scope = Coroutines.createScope(ContextUtils.plus(scopeContext, job));
        this.selectedTab = StateFactory.mutableStateOf(0);
        this.progress = StateFactory.mutableStateOf(new ProgressInfo(13));
        this.refreshing = StateFactory.mutableStateOf(Boolean.FALSE);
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
        MutableStateValue mutableStateValue = keyManagingActivity.statusTitle;
        String string = keyManagingActivity.getString(de.quaravik.openPasskeyAuth.R.string.connection_lost);
        string.getClass();
        mutableStateValue.setValue(string);
        MutableStateValue mutableStateValue2 = keyManagingActivity.statusMessage;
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
        VarHandle.storeStoreFence();
        this.keyController = keyController;
        // The permission receiver stays registered for the whole lifetime of the activity and is
        // only removed in onDestroy. Its action must match the intent built in
        // requestUsbPermission.
        registerReceiver(this.usbPermissionReceiver, new IntentFilter("com.example.keyapp.USB_PERMISSION"), 4);
        // Fills the status values before the screen is first composed.
        updateStatus();
        ScreenContent screenContent = new ScreenContent(0);
        screenContent.activity = this;
        VarHandle.storeStoreFence();
        ContentSetter.setContent(this, new ComposableBlock(-1854226349, true, screenContent));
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
        Coroutines.cancel(this.scope, null);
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
                    Coroutines.launch(this.scope, null, new NfcTagHandler(this, tag, null, 6), 3);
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
                Checks.throwUninitialized("usbManager");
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
                UsbDevice usbDevice2 = (UsbDevice) CollectionUtils.first(arrayList);
                UsbManager usbManager2 = this.usbManager;
                if (usbManager2 == null) {
                    Checks.throwUninitialized("usbManager");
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
        // receiving it in onNewIntent.
        if (Checks.areEqual(getIntent().getAction(), "android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            UsbDevice usbDevice3 = getIntent().getParcelableExtra("device", UsbDevice.class);
            if (usbDevice3 != null) {
                handleUsbDevice(usbDevice3);
            }
        }
    }

    public final void updateStatus() {
        KeyConnection keyConnection = this.connection;
        boolean isConnected = keyConnection != null && keyConnection.isConnected();
        String string;
        if (isConnected) {
            // Ordinal 0 is shown as USB and 1 as NFC. Any other transport is treated as
            // unreachable, and the status is left unchanged.
            int ordinal = keyConnection.transport().ordinal();
            if (ordinal == 0) {
                string = getString(de.quaravik.openPasskeyAuth.R.string.using_usb);
            } else if (ordinal == 1) {
                string = getString(de.quaravik.openPasskeyAuth.R.string.using_nfc);
            } else {
                Failures.unreachable();
                return;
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
        Coroutines.launch(this.scope, null, new UsbConnectTask(this, usbDevice, null, 1), 3);
    }

    public final void handleUsbDevice(UsbDevice usbDevice) {
        // Unsupported devices are ignored without asking for permission.
        if (UsbDevices.isSupported(usbDevice)) {
            UsbManager usbManager = this.usbManager;
            if (usbManager == null) {
                Checks.throwUninitialized("usbManager");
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
        PinRequest pinRequest = new PinRequest(1);
        pinRequest.activity = this;
        pinRequest.pin = pin;
        pinRequest.retry = retry;
        VarHandle.storeStoreFence();
        // Keeps the pin and retry flag so the same request can be run again later through
        // pinRetryAction.
        this.pinRetryAction = pinRequest;
        Coroutines.launch(this.scope, null, new PinRequestTask(this, retry, pin, null), 3);
    }

    public final void requestUsbPermission(UsbDevice usbDevice) {
        this.permissionRequested = true;
        Intent intent = new Intent("com.example.keyapp.USB_PERMISSION");
        // Limiting the intent to this package means only this app receives the permission result.
        intent.setPackage(getPackageName());
        PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, intent, 167772160);
        UsbManager usbManager = this.usbManager;
        if (usbManager == null) {
            Checks.throwUninitialized("usbManager");
            throw null;
        }
        usbManager.requestPermission(usbDevice, broadcast);
    }
}
