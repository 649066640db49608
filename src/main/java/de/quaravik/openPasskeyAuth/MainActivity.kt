/*
 * Shows the stored passkeys as a scrollable list of cards and lets the user open a credential's
 * site or delete it. Each time the activity resumes, it reads the user preferences synchronously
 * to decide whether the window blocks screenshots, then loads all credentials and renders them
 * with Compose. Each card keeps its own dialog state. Confirming a delete removes the entry from
 * storage and recreates the activity, so onResume builds the list again. The layout set in
 * onCreate is later replaced by the Compose content set in onResume.
 */
package de.quaravik.openPasskeyAuth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.quaravik.openPasskeyAuth.ui.theme.OpenPasskeyAuthTheme
import de.quaravik.openPasskeyAuth.utils.CredentialDataManager
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The screenshot policy and the credential list are both refreshed in onResume rather than
 * onCreate, so they reflect storage each time the screen returns to the foreground.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
    }

    /**
     * Runs on every return to the foreground, so a changed screenshot setting or changed stored
     * credentials take effect without restarting the app.
     */
    override fun onResume() {
        super.onResume()
        //Get the shared Preferences via Store
        lateinit var prefs: UserPreferences
        // runBlocking waits on the calling thread for the first emitted preferences value, so
        // prefs is assigned before it is read below; reading the lateinit variable unassigned
        // would throw.
        runBlocking {
            prefs = Locator.userPreferencesRepository.userPreferences.first()
        }
        // FLAG_SECURE is passed as both value and mask to set just that bit; the else branch is
        // needed because the window outlives each resume, so a flag set earlier stays until it is
        // cleared.
        if (!prefs.allowScreenshots) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Calling setContent again on each resume replaces the previous composition with one built
        // from the freshly loaded list.
        setContent {
            OpenPasskeyAuthTheme {
                // Draw the UI here
                // Retrieve the saved credentials from the store
                val credentials: List<CredentialDataManager.Credential> = runBlocking {
                    // The list is read synchronously while composing, so it reflects storage at
                    // the moment this content is composed.
                    CredentialDataManager.loadAll(this@MainActivity)
                }
                CredentialList(credentials)
            }
        }
    }
    /**
     * Emits one card per credential in list order inside a vertically scrolling column; an empty
     * list yields an empty column.
     */
    @Composable
    fun CredentialList(credentials: List<CredentialDataManager.Credential>) {
        val scrollState = rememberScrollState()

        Column(modifier = Modifier.verticalScroll(scrollState)) {
            credentials.forEach { entry ->
                Credential(entry)
            }
        }
    }


    /**
     * Draws one credential as a rounded card: text on the left, a delete button on the right, and
     * a confirmation dialog owned by this card.
     */
    @Composable
    private fun Credential(credential: CredentialDataManager.Credential) {
        // The dialog flag is remembered per card in the composition and starts false; only the
        // delete icon sets it to true.
        val showDialog = remember { mutableStateOf(false) }
        val ctx = LocalContext.current

        // Modifier order matters here: the first padding is the outer margin, the background fills
        // what remains, the second padding insets the content, and clickable applies to the area
        // inside that inset.
        Row (modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .background(
                color = MaterialTheme.colorScheme.surfaceVariant, // Use a contrasting color
                shape = RoundedCornerShape(20.dp) // Set the corner radius to 20dp
            )
            .padding(16.dp)
            .clickable {
                val openPageIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://${credential.rpid}")
                )
                startActivity(openPageIntent)
            }
            .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically)
        {
            // weight(1f) gives the text column all the width the icon button leaves, so long
            // values are ellipsized instead of pushing the icon out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = credential.serviceName,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = "URL: ${credential.rpid}",
                    color = MaterialTheme.colorScheme.secondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(text = "ID:  ${credential.displayName}",
                    color = MaterialTheme.colorScheme.secondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Maps the integer level to a label, e.g. 2 shows STRONGBOX in the secondary
                // color; 0 and any value other than 0, 1 or 2 (e.g. 3 shows UNKNOWN) use the error
                // color.
                when (credential.securityLevel) {
                    0 -> {
                        Text(text = "Security Status: SOFTWARE",
                            color = MaterialTheme.colorScheme.error,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1)
                    }
                    1 -> {
                        Text(text = "Security Status: TRUSTED",
                            color = MaterialTheme.colorScheme.secondary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1)
                    }
                    2 -> {
                        Text(text = "Security Status: STRONGBOX",
                            color = MaterialTheme.colorScheme.secondary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1)
                    }
                    else -> {
                        Text(text = "Security Status: UNKNOWN",
                            color = MaterialTheme.colorScheme.error,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1)
                    }
                }
            }

            // Tapping the icon only opens the dialog; nothing is deleted until the user confirms.
            IconButton(onClick = { showDialog.value = true }) {
                Icon(imageVector = Icons.Default.Delete, contentDescription = null)
            }
        }

        if (showDialog.value) {
            // Dismissing, No and Yes all reset the flag; Yes also deletes the entry identified by
            // both its rpid and its credentialId.
            AlertDialog(
                onDismissRequest = { showDialog.value = false },
                text = { Text(text = "Do you want to delete this passkey?") },
                confirmButton = {
                    TextButton(onClick = {
                        CredentialDataManager.delete(ctx, credential.rpid, credential.credentialId)
                        showDialog.value = false
                        // Recreating reruns onResume, which reads the list again without the entry.
                        recreate()
                    }) {
                        Text(text = "Yes")
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showDialog.value = false
                    }) {
                        Text(text = "No")
                    }
                },
                containerColor = MaterialTheme.colorScheme.background
            )
        }
    }

    /**
     * The preview uses three credentials that share the same rpid and service name but differ in
     * id bytes and display name; the security level is left at the constructor's default.
     */
    @Preview(showBackground = true)
    @Composable
    fun PreviewCredentialEntry() {
        CredentialList(
            mutableListOf(
                CredentialDataManager.Credential(
                    "www.example.com",
                    "Sample1",
                    byteArrayOf(0x01),
                    displayName = "apple1"
                ),
                CredentialDataManager.Credential(
                    "www.example.com",
                    "Sample1",
                    byteArrayOf(0x02),
                    displayName = "apple2"
                ),
                CredentialDataManager.Credential(
                    "www.example.com",
                    "Sample1",
                    byteArrayOf(0x03),
                    displayName = "apple3"
                )
            )
        )
    }
}
