/*
 * Renders a text button that hides the dialog by clearing the shared openDialog flag and then
 * finishes the owning activity.
 */
package de.quaravik.openPasskeyAuth

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class StrongBoxDialogCloseButton(
    private val activity: OpenPasskeyAuthActivity,
    private val openDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(activity) {
                {
                    openDialog.value = false
                    activity.finish()
                }
            },
            content = ComposableSingletonsOpenPasskeyAuthActivityKt.lambda7
        )
    }
}
