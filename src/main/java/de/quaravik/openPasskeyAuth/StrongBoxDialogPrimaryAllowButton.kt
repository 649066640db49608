/*
 * Renders the primary dialog's allow button. A tap clears the shared openDialog flag, then has the
 * activity create a device passkey from the stored request JSON, calling app and client data hash,
 * passing true as the last argument.
 */
package de.quaravik.openPasskeyAuth

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.credentials.provider.CallingAppInfo

class StrongBoxDialogPrimaryAllowButton(
    private val activity: OpenPasskeyAuthActivity,
    private val requestJson: String,
    private val callingAppInfo: CallingAppInfo,
    private val clientDataHash: ByteArray,
    private val openDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(activity, requestJson, callingAppInfo, clientDataHash) {
                {
                    openDialog.value = false
                    activity.createDevicePasskey(requestJson, callingAppInfo, clientDataHash, true)
                }
            },
            content = ComposableSingletonsOpenPasskeyAuthActivityKt.lambda1
        )
    }
}
