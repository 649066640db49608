/*
 * Lets the user view and edit one stored passkey credential, picked by a Base64 credential id and
 * an rp id passed in an intent bundle. On each resume the activity checks the intent and bundle,
 * decodes the id and loads the credential, and finishes at once if any step yields null. Three
 * Compose states are seeded from the loaded record and passed to CredentialEditView, which shows
 * them in NamedTextElement fields. The floating button writes all three values back through
 * CredentialDataManager and closes the screen, while top-bar actions go back, delete or lock the
 * app.
 */
package de.quaravik.openPasskeyAuth.ui

import android.security.keystore.KeyProperties
import androidx.activity.compose.setContent
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FabPosition
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.quaravik.openPasskeyAuth.Locator
import de.quaravik.openPasskeyAuth.R
import de.quaravik.openPasskeyAuth.ui.settings.SettingsActivity
import de.quaravik.openPasskeyAuth.ui.theme.OpenPasskeyAuthTheme
import de.quaravik.openPasskeyAuth.utils.CredentialDataManager
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences

class EditCredentialActivity : BaseActivity() {
    /**
     * Keys for the launching intent: EDIT_CREDENTIAL_DATA names the bundle extra, and RP_ID and
     * CREDENTIAL_ID name the string entries inside it, with the credential id given in Base64.
     */
    companion object {
        const val EDIT_CREDENTIAL_DATA = "de.quaravik.openPasskeyAuth.CREDENTIAL_DATA"
        const val RP_ID = "rpId"
        const val CREDENTIAL_ID = "credentialId"
    }

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onResume() {
        super.onResume()
        if (intent == null) {
            finish()
            return
        }
        val bundle = intent.getBundleExtra(EDIT_CREDENTIAL_DATA)
        if (bundle == null) {
            finish()
            return
        }
        // A null result from decoding is handled like a missing entry, so a malformed or absent id
        // closes the screen just as a missing rp id does.
        val credentialId = OpenPasskeyAuthUtils.b64Decode(bundle.getString(CREDENTIAL_ID))
        val rpid = bundle.getString(RP_ID)
        if (credentialId == null || rpid == null) {
            finish()
            return
        }
        // Sollte der Key nicht gefunden werden -> finish
        val data = CredentialDataManager.load(applicationContext, rpid, credentialId) ?: run {
            finish()
            return
        }

        setContent {
            OpenPasskeyAuthTheme {
                // Until the repository emits, the default-constructed UserPreferences decides
                // whether the lock button is shown.
                val userPreferences = Locator.userPreferencesRepository.userPreferences.collectAsState(
                    initial = UserPreferences()
                )
                // The edits live only in these remembered states, seeded from the stored record,
                // and reach storage only when the floating button is pressed.
                val description = remember { mutableStateOf(data.description) }
                val serviceName = remember { mutableStateOf(data.serviceName) }
                val displayName = remember { mutableStateOf(data.displayName) }

                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = {
                                Text(stringResource(id = R.string.edit_credential_title))
                            },
                            navigationIcon = {
                                IconButton(onClick = { finish() }) {
                                    Icon(
                                        Icons.AutoMirrored.Filled.ArrowBack,
                                        contentDescription = "Back Button"
                                    )
                                }
                            },
                            actions = {
                                if (userPreferences.value.appLock) {
                                    // recreate() restarts the activity, which runs onResume again
                                    // and rebuilds the screen after lockApp has run.
                                    IconButton(
                                        onClick = {
                                            super.lockApp()
                                            recreate()
                                        }
                                    ) {
                                        Icon(
                                            painter = painterResource(id = R.drawable.lockapp),
                                            contentDescription = "Lock App"
                                        )
                                    }
                                }
                                IconButton(
                                    onClick = {
                                        deleteValidation(applicationContext, userPreferences.value, data)
                                    }
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.DeleteForever,
                                        contentDescription = "Delete Credential from Key"
                                    )
                                }
                            }
                        )
                    },
                    floatingActionButton = {
                        FloatingActionButton(
                            onClick = {
                                CredentialDataManager.changeCredentialData(
                                    applicationContext,
                                    rpid,
                                    credentialId,
                                    serviceName.value,
                                    displayName.value,
                                    description.value
                                )
                                finish()
                            }
                        ) {
                            Icon(Icons.Default.Done, "Test")
                        }
                    },
                    floatingActionButtonPosition = FabPosition.End
                ) {
                    // padding(it) applies the Scaffold's inner padding so the form starts below
                    // the top bar, and verticalScroll lets the long form scroll on small screens.
                    Column(
                        modifier = Modifier
                            .padding(it)
                            .verticalScroll(rememberScrollState())
                    ) {
                        CredentialEditView(data, description, serviceName, displayName)
                    }
                }
            }
        }
    }

    /**
     * Builds the credential form from the record and the three states owned by onResume. The
     * description field is always editable. Service name and display name can be edited only while
     * the local allowEditing switch is on. The rp id and the security status are read-only,
     * because those calls rely on NamedTextElement's defaults.
     */
    @Composable
    fun CredentialEditView(
        data: CredentialDataManager.Credential,
        description: MutableState<String>,
        serviceName: MutableState<String>,
        displayName: MutableState<String>
    ) {
        // The switch state is held only in this composition and is not saved, so it starts off
        // each time the view is first composed.
        val allowEditing = remember { mutableStateOf(false) }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                stringResource(R.string.credential_data),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            NamedTextElement(R.string.service_name, serviceName.value, { serviceName.value = it }, allowEditing.value)
            NamedTextElement(R.string.key_url, data.rpid)
            NamedTextElement(R.string.key_id, displayName.value, { displayName.value = it }, allowEditing.value)
            NamedTextElement(R.string.key_description, description.value, { description.value = it }, true)
            // Maps the KeyProperties security level stored with the key to a label. Any value
            // other than software, trusted environment or StrongBox, for example a level the
            // platform could not report, shows the unknown label.
            when (data.securityLevel) {
                KeyProperties.SECURITY_LEVEL_SOFTWARE -> NamedTextElement(R.string.security_status, stringResource(R.string.key_software))
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> NamedTextElement(R.string.security_status, stringResource(R.string.key_trusted))
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> NamedTextElement(R.string.security_status, stringResource(R.string.key_strong_box))
                else -> NamedTextElement(R.string.security_status, stringResource(R.string.key_unknown))
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 32.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    stringResource(R.string.options),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Flipping this switch recomposes the form, and the service name and display name
                // fields pick up the new enabled value.
                SettingsActivity.SettingSwitchItem(
                    checked = allowEditing.value,
                    onCheckedChange = { allowEditing.value = it },
                    title = R.string.allow_editing_all_entries,
                    description = null,
                    enabled = true
                )
            }
        }
    }

    /**
     * A labelled, full-width outlined text field. With the default no-op onValueChange and
     * isEnabled false, a call that passes only a label and a value gives a read-only field. The
     * label is the resource text followed by a colon.
     */
    @Composable
    fun NamedTextElement(
        @StringRes textResource: Int,
        value: String,
        onValueChange: (String) -> Unit = {},
        isEnabled: Boolean = false
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The field is controlled: it shows whatever value is passed in, so typed text appears
            // only when onValueChange writes it back into state that feeds value.
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(
                        "${stringResource(textResource)}:",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                },
                enabled = isEnabled
            )
        }
    }
}
