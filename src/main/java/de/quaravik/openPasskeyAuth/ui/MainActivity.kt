/*
 * Shows the app's main screen, a list of the stored credentials. Each time the activity resumes,
 * it reads the user preferences and rebuilds the whole Compose tree, so changes made in other
 * screens show up when the user returns. When the app lock is on and no app secret is loaded,
 * nothing is drawn. Otherwise each card can open the relying party's website, open the edit
 * screen, start a delete or be dragged to a new position. Every reorder and lock action saves its
 * change and then recreates the activity, so the list is always reloaded from storage.
 */
package de.quaravik.openPasskeyAuth.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.annotation.StringRes
import de.quaravik.openPasskeyAuth.ui.ComposableSingletonsMainActivityKt.appBarTitle
import de.quaravik.openPasskeyAuth.ui.ComposableSingletonsMainActivityKt.lockIcon
import de.quaravik.openPasskeyAuth.ui.ComposableSingletonsMainActivityKt.infoIcon
import de.quaravik.openPasskeyAuth.ui.ComposableSingletonsMainActivityKt.settingsIcon
import de.quaravik.openPasskeyAuth.ui.ComposableSingletonsMainActivityKt.editIcon
import de.quaravik.openPasskeyAuth.ui.ComposableSingletonsMainActivityKt.dragHandleIcon
import de.quaravik.openPasskeyAuth.ui.ComposableSingletonsMainActivityKt.deleteIcon
import de.quaravik.openPasskeyAuth.Locator
import de.quaravik.openPasskeyAuth.R
import de.quaravik.openPasskeyAuth.ui.settings.SettingsActivity
import de.quaravik.openPasskeyAuth.ui.theme.OpenPasskeyAuthTheme
import de.quaravik.openPasskeyAuth.utils.CredentialDataManager
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import sh.calvin.reorderable.DragGestureDetector
import sh.calvin.reorderable.ReorderableColumn

/**
 * Main activity listing credentials from CredentialDataManager, with top-bar actions for locking,
 * info and settings.
 */
class MainActivity : BaseActivity() {

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onResume() {
        super.onResume()

        // Apply the current screenshot preference
        val userPrefs = runBlocking {
            Locator.userPreferencesRepository.userPreferences.first()
        }

        // FLAG_SECURE blocks screenshots and screen capture of this window; clearing it when they
        // are allowed undoes a flag set on an earlier resume.
        if (!userPrefs.allowScreenshots) { // User preference override
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        setContent {
            OpenPasskeyAuthTheme {
                // Until the flow emits, a default UserPreferences() is used, so the first frame
                // may reflect default values rather than stored ones.
                val userPreferences by Locator.userPreferencesRepository.userPreferences.collectAsState(initial = UserPreferences())

                // The screen stays empty only when both conditions hold. With appLock on and
                // appSecret null it is blank; with appLock off, or once a secret is loaded, the
                // list is shown.
                if (userPreferences.appLock && Locator.appSecret == null) {
                    // Nothing is shown while the app is locked
                } else {
                    // Data
                    val credentialList = CredentialDataManager.loadAll(this)

                    // UI
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Info and Settings are always offered; the lock button is added only when
                        // the app lock preference is enabled.
                        TopAppBar(
                            title = {
                                appBarTitle()
                            },
                            actions = {
                                if (userPreferences.appLock) { // User preference override
                                    // After lockApp, recreate rebuilds the activity so that
                                    // onResume runs the lock check again against the new state.
                                    IconButton(
                                        onClick = {
                                            lockApp()
                                            recreate()
                                        },
                                        content = { lockIcon() },
                                    )
                                }

                                IconButton(
                                    onClick = {
                                        startActivity(
                                            Intent(
                                                applicationContext,
                                                InfoActivity::class.java,
                                            ),
                                        )
                                    },
                                    content = { infoIcon() },
                                )

                                IconButton(
                                    onClick = {
                                        startActivity(
                                            Intent(
                                                applicationContext,
                                                SettingsActivity::class.java,
                                            ),
                                        )
                                    },
                                    content = { settingsIcon() },
                                )
                            },
                        )

                        // The list is loaded during composition, so it is read again each time
                        // setContent runs on resume.
                        CredentialList(credentialList)
                    }
                }
            }
        }
    }

    /**
     * Draws the credentials as a drag-to-reorder column. The column does not keep the new order
     * itself. onSettle saves the move through moveCredPos and then calls recreate, so the list is
     * read again in its saved order.
     */
    @Composable
    fun CredentialList(credentials: List<CredentialDataManager.Credential>) {
        ReorderableColumn(
            list = credentials,
            onSettle = { fromIndex, toIndex ->
                CredentialDataManager.moveCredPos(fromIndex, toIndex, applicationContext)

                this.recreate()
            },
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = 20.dp),
        ) { index, cred, isDragging -> ReorderableItem {

            // UI
            val interactionSource = remember { MutableInteractionSource() }

            // Data
            val userPreferences by Locator.userPreferencesRepository.userPreferences.collectAsState(initial = UserPreferences())

            // Modifier order sets the layout. The outer padding leaves a margin around the rounded
            // background, and the inner padding spaces the content inside it. The click and
            // long-press drag apply only inside the background. A tap opens the website, while a
            // long press starts a drag.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier =
                    Modifier
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .background(
                            color = MaterialTheme.colorScheme.surfaceVariant,
                            shape = RoundedCornerShape(20.dp),
                        ).padding(16.dp)
                        .clickable {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://" + cred.rpid),
                                ),
                            )
                        }.draggableHandle(
                            interactionSource = interactionSource,
                            dragGestureDetector = DragGestureDetector.LongPress,
                        ).fillMaxWidth(),
            ) {
                // Text elements
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The service name is limited to one line and cut with an ellipsis, so long
                    // names do not push the action buttons out of the card.
                    Text(
                        text = cred.serviceName,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )

                    // URL and ID rows are always shown, even when their values are empty.
                    NamedTextElement(R.string.key_url, cred.rpid)

                    NamedTextElement(R.string.key_id, cred.displayName)

                    // isNotBlank also hides a description made only of whitespace.
                    if (cred.description.isNotBlank()) {
                        NamedTextElement(R.string.key_description, cred.description)
                    }

                    // The credential's security level is mapped to a label. 0 shows the software
                    // label in the error colour, 1 shows trusted, 2 shows StrongBox, and any other
                    // value shows unknown in the error colour.
                    when (cred.securityLevel) {
                        0 -> {
                            NamedTextElement(
                                R.string.security_status,
                                stringResource(R.string.key_software),
                                MaterialTheme.colorScheme.error,
                            )
                        }

                        1 -> {
                            NamedTextElement(R.string.security_status, stringResource(R.string.key_trusted))
                        }

                        2 -> {
                            NamedTextElement(R.string.security_status, stringResource(R.string.key_strong_box))
                        }

                        else -> {
                            NamedTextElement(
                                R.string.security_status,
                                stringResource(R.string.key_unknown),
                                MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }

                // Icon buttons
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The credential is identified by its Base64-encoded credentialId together
                    // with its rpId. Both are placed in a Bundle that is passed under the
                    // namespaced extra key.
                    IconButton(
                        onClick = {
                            val intent = Intent(applicationContext, EditCredentialActivity::class.java)
                            val bundle = Bundle()
                            bundle.putString("credentialId", OpenPasskeyAuthUtils.b64Encode(cred.credentialId))
                            bundle.putString("rpId", cred.rpid)
                            intent.putExtra("de.quaravik.openPasskeyAuth.CREDENTIAL_DATA", bundle)
                            startActivity(intent)
                        },
                        content = { editIcon() },
                    )

                    // This button has no click action. It only serves as a second drag handle,
                    // using the detector's default instead of the long press used by the card.
                    IconButton(
                        onClick = { },
                        modifier = Modifier.draggableHandle(interactionSource = interactionSource),
                        content = { dragHandleIcon() },
                    )

                    // The delete request is passed to deleteValidation together with the current
                    // preferences, so that method decides how the deletion proceeds.
                    IconButton(
                        onClick = {
                            deleteValidation(applicationContext, userPreferences, cred)
                        },
                        content = { deleteIcon() },
                    )
                }
            }
        } }
    }

    /**
     * Draws one "label: value" line. The label comes from a string resource, gets a colon and
     * space appended, and is shown bold in the secondary colour. The value uses the given colour,
     * which defaults to secondary, so callers can pass the error colour for warnings. Both parts
     * are limited to one line with an ellipsis.
     */
    @Composable
    fun NamedTextElement(
        @StringRes label: Int,
        text: String,
        color: Color = MaterialTheme.colorScheme.secondary,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = stringResource(label) + ": ",
                color = MaterialTheme.colorScheme.secondary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            Text(
                text = text,
                color = color,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    /**
     * Preview of the list with three sample credentials that share an rpid and service name but
     * differ in their one-byte ids and display names. Only the third has a description, so the
     * optional row can be seen.
     */
    @Preview(showBackground = true)
    @Composable
    fun PreviewCredentialEntry() {
        // The sample credentials use the default security level, so the status row shown in the
        // preview depends on that default.
        this.CredentialList(
            mutableListOf(
                CredentialDataManager.Credential("www.example.com", "Sample1", byteArrayOf(1), displayName = "Test 1"),
                CredentialDataManager.Credential("www.example.com", "Sample1", byteArrayOf(2), displayName = "Test 2"),
                CredentialDataManager.Credential("www.example.com", "Sample1", byteArrayOf(3), displayName = "Test 3", description = "Test"),
            ),
        )
    }
}
