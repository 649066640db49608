/*
 * Builds a scrollable information screen in Jetpack Compose with a top bar, setup instructions,
 * and rows that open an external page or the system settings when tapped. The activity's onResume
 * sets the whole Compose tree. SetupOPA adds the setup section. InfoLinkItem renders every
 * tappable row and takes its action as a callback, so one layout serves both browser intents and
 * the settings intent. The only shared state read is the user preferences flow from Locator, which
 * decides whether the top bar offers a lock action.
 */
package de.quaravik.openPasskeyAuth.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.quaravik.openPasskeyAuth.ui.ComposableSingletonsMainActivityKt.settingsIcon
import de.quaravik.openPasskeyAuth.ui.settings.ComposableSingletonsSettingsActivity.backIcon
import de.quaravik.openPasskeyAuth.ui.settings.ComposableSingletonsSettingsActivity.lockIcon
import de.quaravik.openPasskeyAuth.Locator
import de.quaravik.openPasskeyAuth.R
import de.quaravik.openPasskeyAuth.ui.theme.OpenPasskeyAuthTheme
import de.quaravik.openPasskeyAuth.utils.preferences.UserPreferences

/**
 * An [Activity] containing information about this app
 */
class InfoActivity : BaseActivity() {

    /**
     * The content is set in onResume rather than once at creation, so every return to the
     * foreground and every recreate call builds a fresh composition.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onResume() {
        super.onResume()
        setContent {
            // Wrapping everything in the app theme makes the MaterialTheme colors and typography
            // read below come from that theme.
            OpenPasskeyAuthTheme {
                // The outer column stacks the app bar above the body, and only the inner column
                // scrolls, so the bar stays fixed at the top.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The back button just finishes this activity, returning to whatever started
                    // it.
                    TopAppBar(
                        title = { infoAppBarTitle() },
                        navigationIcon = {
                            IconButton(onClick = { finish() }) {
                                backIcon()
                            }
                        },
                        actions = {
                            val userPreferences by Locator.userPreferencesRepository.userPreferences.collectAsState(
                                initial = UserPreferences()
                            )

                            if (userPreferences.appLock) {
                                // The preferences flow is collected as state, so this action
                                // appears or disappears whenever appLock changes. Until the flow
                                // first emits, a default-constructed UserPreferences decides. A
                                // tap calls the base class lockApp and then recreate, which
                                // rebuilds the activity so onResume sets the content again.
                                IconButton(onClick = {
                                    super.lockApp()
                                    recreate()
                                }) {
                                    lockIcon()
                                }
                            }
                        }
                    )

                    // The surface paints the theme background behind the body, which the column
                    // alone would not draw.
                    Surface(
                        color = MaterialTheme.colorScheme.background
                    ) {
                        // Padding comes before verticalScroll, so the 16 dp margin stays fixed
                        // around the scrolling area. The 12 dp spacing separates every direct
                        // child, including the elements SetupOPA emits into this same column.
                        Column(
                            modifier = Modifier
                                .padding(16.dp)
                                .verticalScroll(rememberScrollState())
                                .fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(
                                text = stringResource(id = R.string.app_information),
                                color = MaterialTheme.colorScheme.secondary,
                                fontSize = 16.sp
                            )

                            // SetupOPA emits its heading, text and link row straight into this
                            // column, so they share its spacing and scroll.
                            SetupOPA()

                            // Section headings use the primary color at 24 sp, while explanatory
                            // texts use the secondary color at 16 sp, and each section below
                            // repeats that pairing.
                            Text(
                                text = stringResource(id = R.string.source_code),
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 24.sp
                            )
                            Text(
                                text = stringResource(id = R.string.source_code_description),
                                color = MaterialTheme.colorScheme.secondary,
                                fontSize = 16.sp
                            )
                            // Each link row builds an ACTION_VIEW intent for a fixed web address,
                            // and the system chooses the app that opens it.
                            InfoLinkItem(
                                modifier = Modifier,
                                onClick = {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://git.author.example/author/open-android-authenticator")
                                        )
                                    )
                                },
                                titleId = R.string.title_activity_main,
                                descriptionId = R.string.this_apps_source_code
                            )
                            // This row uses the same hw_security title as a row in the used
                            // projects section but opens a different address; only the description
                            // resource tells the two apart.
                            InfoLinkItem(
                                modifier = Modifier,
                                onClick = {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://github.example/author/hwsecurity")
                                        )
                                    )
                                },
                                titleId = R.string.hw_security,
                                descriptionId = R.string.hw_security_description_forked
                            )
                            Text(
                                text = stringResource(id = R.string.license),
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 24.sp
                            )
                            InfoLinkItem(
                                modifier = Modifier,
                                onClick = {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://git.author.example/author/open-android-authenticator/raw/branch/main/LICENSE")
                                        )
                                    )
                                },
                                titleId = R.string.license_name,
                                descriptionId = R.string.license_description
                            )
                            Text(
                                text = stringResource(id = R.string.used_projects),
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 24.sp
                            )
                            Text(
                                text = stringResource(id = R.string.used_projects_description),
                                color = MaterialTheme.colorScheme.secondary,
                                fontSize = 16.sp
                            )
                            // The rows under used projects follow the same pattern: a fixed
                            // address, a title resource and a description resource.
                            InfoLinkItem(
                                modifier = Modifier,
                                onClick = {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://github.com/hwsecurity-sdk/hwsecurity")
                                        )
                                    )
                                },
                                titleId = R.string.hw_security,
                                descriptionId = R.string.hw_security_description
                            )
                            InfoLinkItem(
                                modifier = Modifier,
                                onClick = {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://github.com/ko-koiwai/MyCredentialManager")
                                        )
                                    )
                                },
                                titleId = R.string.my_credential_manager,
                                descriptionId = R.string.my_credential_manager_description
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the setup steps with a link to the system settings
     */
    @Composable
    fun SetupOPA() {
        // SetupOPA has no layout of its own, so the caller's layout places these three elements;
        // here they stack in the parent column.
        Text(
            text = stringResource(id = R.string.setup),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 24.sp
        )
        Text(
            text = stringResource(id = R.string.setup_steps),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 16.sp
        )
        // The context is read during composition because the click lambda runs later, outside
        // composition, where LocalContext cannot be read.
        val context = LocalContext.current
        // Settings.ACTION_SETTINGS opens the top-level system settings screen rather than a
        // specific page inside it.
        InfoLinkItem(
            modifier = Modifier,
            onClick = {
                context.startActivity(
                    Intent(Settings.ACTION_SETTINGS)
                )
            },
            titleId = R.string.setup,
            descriptionId = R.string.setup_credman
        )
    }

    /**
     * A composable showing a link as an item to click and open the link
     *
     * @param modifier The modifier to modify displaying
     */
    @Composable
    private fun InfoLinkItem(
        modifier: Modifier = Modifier, onClick: () -> Unit,
        @StringRes titleId: Int, @StringRes descriptionId: Int
    ) {
        // The caller's modifier is applied first, then full width and padding, then clickable.
        // Because clickable comes after the padding, only the area inside the 16 dp and 8 dp
        // padding responds to touches and shows the ripple.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clickable {
                    // The row and the trailing icon button both invoke the same onClick, so a tap
                    // on the text or on the icon has the same effect.
                    onClick()
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column all the width left after the icon button, which
            // keeps the icon at the row's end however long the description is.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // maxLines 1 limits the title to a single line, while the description below may
                // wrap over several lines.
                Text(
                    text = stringResource(id = titleId),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1
                )
                Text(
                    text = stringResource(id = descriptionId),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The icon button is its own click target inside the clickable row. A tap on it goes
            // to this handler, which calls the same callback.
            IconButton(
                onClick = { onClick() }
            ) {
                // Every row shows the imported settingsIcon, whatever its link leads to.
                settingsIcon()
            }
        }
    }
}

/**
 * A top-level lambda holds the bar title. stringResource inside it resolves whenever the bar
 * composes it, so the text follows the current configuration.
 */
private val infoAppBarTitle: @Composable () -> Unit = { Text(stringResource(R.string.info_activity_name)) }
