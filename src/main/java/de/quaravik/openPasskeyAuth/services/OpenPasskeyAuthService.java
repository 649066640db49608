/*
 * Implements an Android credential provider that answers the system's begin-create, begin-get and
 * clear-state requests. Create requests are sorted by their type string into a parsed request
 * object; only when that object is a uj does the service reply with two account entries, a phone
 * account and a hardware key, and otherwise it reports an error. Get requests are converted with
 * wx0, handled by bl1.H, and converted back, with yq0 failures turned into GetCredentialException.
 * On creation the service writes its package name into a private preferences file.
 */
package de.quaravik.openPasskeyAuth.services;

import android.content.SharedPreferences;
import android.content.pm.SigningInfo;
import android.credentials.GetCredentialException;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.service.credentials.BeginCreateCredentialRequest;
import android.service.credentials.BeginGetCredentialRequest;
import android.service.credentials.CallingAppInfo;
import android.service.credentials.ClearCredentialStateRequest;
import android.service.credentials.CredentialProviderService;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;

import de.quaravik.openPasskeyAuth.R;
import unnamed.bl1;
import unnamed.d20;
import unnamed.d40;
import unnamed.g6;
import unnamed.gv0;
import unnamed.h00;
import unnamed.j00;
import unnamed.sj;
import unnamed.tj;
import unnamed.uj;
import unnamed.wx0;
import unnamed.xx0;
import unnamed.yq0;
import unnamed.zo0;

public final class OpenPasskeyAuthService extends CredentialProviderService {
    @Override // android.service.credentials.CredentialProviderService
    public final void onBeginCreateCredential(BeginCreateCredentialRequest beginCreateCredentialRequest, CancellationSignal cancellationSignal, OutcomeReceiver outcomeReceiver) {
        // The receiver goes into field a before the store-store fence, so the write is ordered
        // ahead of any later store that hands this object on.
        d20 callback = new d20();
        callback.a = outcomeReceiver;
        VarHandle.storeStoreFence();
        String type = beginCreateCredentialRequest.getType();
        Bundle data = beginCreateCredentialRequest.getData();
        CallingAppInfo callingAppInfo = beginCreateCredentialRequest.getCallingAppInfo();
        // Calling app info can be null; the xx0.p call is then skipped and the request is still
        // handled.
        if (callingAppInfo != null) {
            String packageName = callingAppInfo.getPackageName();
            SigningInfo signingInfo = callingAppInfo.getSigningInfo();
            xx0.p(packageName, signingInfo, callingAppInfo.getOrigin());
        }
        g6 createRequest;
        try {
            // For a password request, a failing tj constructor is rethrown as zo0, which the outer
            // catch turns into the generic tj(type, data) form.
            if (type.equals("android.credentials.TYPE_PASSWORD_CREDENTIAL")) {
                try {
                    createRequest = new tj();
                } catch (Exception ignored) {
                    throw new zo0();
                }
            } else {
                // Public-key requests are parsed by d40.j, and any other type is wrapped as-is; if
                // d40.j throws zo0, the same fallback applies.
                createRequest = type.equals("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL") ? d40.j(data) : new tj(type, data);
            }
        } catch (zo0 ignored) {
            // Requests that cannot be parsed are handled as generic ones
            createRequest = new tj(type, data);
        }
        sj response;
        // Only a uj request gets entries; every other request leaves response null and ends in an
        // error.
        if (createRequest instanceof uj) {
            ArrayList entries = new ArrayList<>();
            Bundle deviceBundle = new Bundle();
            // The accountId string in each bundle is what separates the two entries, whose pending
            // actions differ only in their action string and bundle.
            deviceBundle.putString("accountId", "DEVICE_ACCOUNT_ID");
            entries.add(new j00(getApplication().getString(R.string.create_credential_title_account_phone),
                    bl1.p(getApplication(), "de.quaravik.openPasskeyAuth.action.CREATE_PASSKEY", deviceBundle),
                    getApplication().getString(R.string.create_credential_description_account_phone)));
            Bundle hardwareBundle = new Bundle();
            hardwareBundle.putString("accountId", "HARDWARE_KEY_ACCOUNT_ID");
            entries.add(new j00(getApplication().getString(R.string.hardware_key),
                    bl1.p(getApplication(), "de.quaravik.openPasskeyAuth.action.CREATE_HARDWARE_PASSKEY", hardwareBundle),
                    getApplication().getString(R.string.hardware_key_description)));
            // Field a gets the list before the fence, as with the callback above.
            response = new sj();
            response.a = entries;
            VarHandle.storeStoreFence();
        } else {
            response = null;
        }
        if (response != null) {
            callback.onResult(response);
        } else {
            // The error is an h00 built with a null argument.
            callback.onError(new h00(null));
        }
    }

    @Override // android.service.credentials.CredentialProviderService
    public final void onBeginGetCredential(BeginGetCredentialRequest beginGetCredentialRequest, CancellationSignal cancellationSignal, OutcomeReceiver outcomeReceiver) {
        // The result of bl1.H, which receives both the application and this service, is converted
        // by wx0.r before it reaches the receiver.
        gv0 getRequest = wx0.s(beginGetCredentialRequest);
        try {
            outcomeReceiver.onResult(wx0.r(bl1.H(getApplication(), this, getRequest)));
        } catch (yq0 exception) {
            // The error code comes from the exception's field d, and its message is carried over
            // unchanged.
            outcomeReceiver.onError(new GetCredentialException(exception.d, exception.getMessage()));
        }
    }

    @Override // android.service.credentials.CredentialProviderService
    public final void onClearCredentialState(ClearCredentialStateRequest clearCredentialStateRequest, CancellationSignal cancellationSignal, OutcomeReceiver outcomeReceiver) {
        String packageName = clearCredentialStateRequest.getCallingAppInfo().getPackageName();
        SigningInfo signingInfo = clearCredentialStateRequest.getCallingAppInfo().getSigningInfo();
        xx0.p(packageName, signingInfo, clearCredentialStateRequest.getCallingAppInfo().getOrigin());
        // After the xx0.p call with the caller's package, signing info and origin, clearing always
        // reports success with a null result.
        outcomeReceiver.onResult(null);
    }

    @Override // android.service.credentials.CredentialProviderService, android.app.Service
    public final void onCreate() {
        super.onCreate();
        // "target" is rewritten with this app's package name each time the service is created.
        SharedPreferences prefs = getSharedPreferences("org.microg.gms_connection", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("target", getPackageName());
        // apply writes in the background, so onCreate does not wait for the file to be saved.
        edit.apply();
    }
}
