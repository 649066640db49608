/*
 * Shows a scrollable Compose settings screen whose switches mirror the user preferences exposed by
 * SettingsViewModel. The view model comes from the factory in Locator. SettingsView collects its
 * preferences flow as state, and each switch reads one field from it. When a switch is toggled, it
 * calls the matching view model update method, and the new position shows only once the flow emits
 * the changed value. SettingSwitchItem draws one titled, described row and makes the whole row the
 * toggle target.
 */
package de.quaravik.openPasskeyAuth

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import de.quaravik.openPasskeyAuth.ui.InfoActivity
import de.quaravik.openPasskeyAuth.ui.theme.OpenPasskeyAuthTheme

class SettingsActivity : AppCompatActivity() {
    /**
     * Created lazily through viewModels with the Locator factory, so the instance belongs to this
     * activity's ViewModel store and survives configuration changes.
     */
    private val viewModel by viewModels<SettingsViewModel> { Locator.settingsViewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            OpenPasskeyAuthTheme {
                SettingsView()
            }
        }
    }

    /**
     * Until the flow delivers its first value, preferences is null and each switch falls back to
     * its literal default. That default is off for every setting except scramble PIN, which starts
     * on.
     */
    @Composable
    internal fun SettingsView() {
        // Collect the user preferences
        val preferences by viewModel.userPreferences.collectAsState(null)

        Column(
            Modifier.verticalScroll(rememberScrollState())
        ) {
            SettingSwitchItem(
                checked = preferences?.allowScreenshots ?: false,
                onCheckedChange = { viewModel.updateEnableScreenshots(it) },
                titleRes = R.string.allow_screenshot,
                descriptionRes = R.string.allow_screenshot_explanation
            )
            SettingSwitchItem(
                checked = preferences?.scramblePin ?: true,
                onCheckedChange = { viewModel.updateScramblePinLayout(it) },
                titleRes = R.string.scramble_pin,
                descriptionRes = R.string.scramble_pin_explanation
            )
            SettingSwitchItem(
                checked = preferences?.allowKeyboard ?: false,
                onCheckedChange = { viewModel.updateAllowKeyboard(it) },
                titleRes = R.string.allow_keyboard,
                descriptionRes = R.string.allow_keyboard_explanation
            )
            SettingSwitchItem(
                checked = preferences?.experimentalHardwareKeyCredentialCreation ?: false,
                onCheckedChange = { viewModel.updateExperimentalKeyCreation(it) },
                titleRes = R.string.experimental_hardware_key,
                descriptionRes = R.string.experimental_hardware_key_explanation
            )
            SettingSwitchItem(
                checked = preferences?.strongBoxKey ?: false,
                onCheckedChange = { viewModel.updateExperimentalStrongBoxKey(it) },
                titleRes = R.string.experimental_strong_box_key,
                descriptionRes = R.string.experimental_strong_box_key_description,
                enabled = applicationContext.packageManager.hasSystemFeature("android.hardware.strongbox_keystore")
            )
            // Below the switches, the SetupOPA content from InfoActivity sits in a padded,
            // full-width column with 12dp between its children.
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                InfoActivity().SetupOPA()
            }

        }
    }

    @Composable
    private fun SettingSwitchItem(
        modifier: Modifier = Modifier,
        checked: Boolean,
        onCheckedChange: (Boolean) -> Unit,
        titleRes: Int,
        descriptionRes: Int,
        enabled: Boolean = true
    ) {
        // toggleable on the Row handles clicks for the whole row and exposes it as a switch to
        // accessibility services. On a click it passes the inverted checked value to
        // onCheckedChange, and when enabled is false the row ignores clicks.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .toggleable(
                    value = checked,
                    enabled = enabled,
                    role = Role.Switch,
                    onValueChange = onCheckedChange,
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the text column take all width left after the Switch, so long
            // descriptions wrap instead of pushing the Switch off screen.
            Column(
                modifier = Modifier
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Disabled rows draw title and description at half opacity, while enabled rows
                // draw them fully opaque.
                val contentAlpha = if (enabled) 1f else 0.5f
                Text(
                    text = stringResource(titleRes),
                    modifier = Modifier.alpha(contentAlpha),
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge,
                )

                Text(
                    text = stringResource(descriptionRes),
                    modifier = Modifier.alpha(contentAlpha),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // With onCheckedChange null, the Switch only displays the state and is not clickable
            // by itself. Every toggle goes through the row's toggleable, which avoids two click
            // targets for one setting.
            Switch(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled
            )
        }
    }


    /**
     * Calls SettingsView directly, so it depends on this activity's viewModel and
     * applicationContext being available.
     */
    @Composable
    fun SimpleComposablePreview() {
        SettingsView()
    }
}
