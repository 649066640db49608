/*
 * Renders the key screen in Compose from mutable state that the activity holds. Every State read
 * here, such as statusTitle, loading, dialogState and reconnectDialogVisible, makes the screen
 * recompose when a task changes it. User actions leave the screen only through the activity's
 * keyController, which calls back into the activity. The activity field must be assigned before
 * Content is first composed. PinDialog is a marker object that is compared by identity.
 */
package handlers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.quaravik.openPasskeyAuth.R
import de.quaravik.openPasskeyAuth.ui.KeyManagingActivity
import de.quaravik.openPasskeyAuth.ui.theme.OpenPasskeyAuthTheme
import key.KeyController

/** The value of the activity's dialogState for which the screen asks for the key's PIN. */
object PinDialog

/** The key screen: shows the state the activity holds. */
class ScreenContent {
    /**
     * Reading this before it is assigned throws, because it is lateinit.
     */
    lateinit var activity: KeyManagingActivity

    @Composable
    fun Content() {
        // The lambdas below capture this local, not the property.
        val activity = activity
        OpenPasskeyAuthTheme {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(activity.statusTitle.value, style = MaterialTheme.typography.headlineSmall)
                    Text(activity.statusMessage.value)
                    Text(activity.connectionStatus.value, color = MaterialTheme.colorScheme.primary)
                    if (activity.loading.value) CircularProgressIndicator()
                    // This is an identity check against the marker object, so any other
                    // dialogState value, including null, hides the entry.
                    if (activity.dialogState.value === PinDialog) PinEntry(activity.keyController)
                }
                // The dialog sits in the Surface outside the Column, so it overlays the status
                // rows. Dismissing and Cancel only hide it, while Retry also runs the pending PIN
                // request.
                if (activity.reconnectDialogVisible.value) {
                    AlertDialog(
                        onDismissRequest = { activity.keyController.dismissReconnect() },
                        title = { Text(stringResource(R.string.connection_lost)) },
                        text = { Text(stringResource(R.string.waiting_reconnection)) },
                        confirmButton = {
                            TextButton(onClick = { activity.keyController.retry() }) { Text(stringResource(R.string.retry)) }
                        },
                        dismissButton = {
                            TextButton(onClick = { activity.keyController.dismissReconnect() }) { Text(stringResource(R.string.cancel)) }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun PinEntry(controller: KeyController) {
    // The typed PIN lives only in this composable's remembered state. It survives recomposition
    // but not leaving the composition.
    var pin by remember { mutableStateOf("") }
    OutlinedTextField(
        value = pin,
        onValueChange = { pin = it },
        label = { Text(stringResource(R.string.key_pin)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
    )
    // The field is emptied right after the PIN is handed over, and the button is disabled while
    // the field is empty, so an empty PIN is never submitted.
    Button(onClick = { controller.submitPin(pin); pin = "" }, enabled = pin.isNotEmpty()) {
        Text(stringResource(R.string.unlock))
    }
}

/** The screen as the content lambda that the activity hands to setContent. */
fun composableBlock(screenContent: ScreenContent): @Composable () -> Unit = { screenContent.Content() }
