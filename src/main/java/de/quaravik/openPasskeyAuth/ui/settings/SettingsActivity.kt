/*
 * Shows a scrollable settings screen whose switches mirror the user preferences held by
 * SettingsViewModel, with a close button and, while app lock is on, a lock button in the top bar.
 * The content is set in onResume, so the whole screen is composed again each time the activity
 * returns to the foreground. Most switches read one field of the collected preferences state and
 * pass changes straight to a view model update call. The app lock switch instead goes through
 * changeAppLock, which shows a biometric prompt with a cipher from BiometricUnlock and writes the
 * lock flag, secret and IV only from the prompt's success callback. SettingSwitchItem in the
 * companion draws every row.
 */
package de.quaravik.openPasskeyAuth.ui.settings

import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.annotation.StringRes
import de.quaravik.openPasskeyAuth.Locator
import de.quaravik.openPasskeyAuth.R
import de.quaravik.openPasskeyAuth.ui.BaseActivity
import de.quaravik.openPasskeyAuth.ui.BiometricUnlock
import de.quaravik.openPasskeyAuth.ui.InfoActivity
import de.quaravik.openPasskeyAuth.ui.theme.OpenPasskeyAuthTheme
import de.quaravik.openPasskeyAuth.utils.OpenPasskeyAuthUtils
import kotlinx.coroutines.runBlocking
import java.security.KeyStore

class SettingsActivity : BaseActivity() {
    /**
     * The view model comes from the factory held by Locator, so Locator must be set up before this
     * property is first read.
     */
    private val viewModel: SettingsViewModel by viewModels { Locator.settingsViewModelFactory }

    /**
     * Only delegates to the base class; the UI is built in onResume instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onResume() {
        super.onResume()

        // Because this runs on every resume, the StrongBox and biometric checks made during
        // composition are repeated each time the user comes back, so the enabled state of those
        // switches follows the device's current state.
        setContent {
            OpenPasskeyAuthTheme {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {

                    // The actions slot collects the preferences itself. A null state, meaning
                    // preferences not loaded yet, counts as lock off, so the lock button stays
                    // hidden. Pressing it calls lockApp in BaseActivity and then recreate, which
                    // restarts the activity lifecycle and so runs onResume again.
                    TopAppBar(
                        title = {},
                        navigationIcon = {
                            IconButton(onClick = ::finish) {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    tint = MaterialTheme.colorScheme.primary,
                                    contentDescription = "close"
                                )
                            }
                        },
                        actions = {
                            val userPreferencesState by
                            viewModel.userPreferences.collectAsState()
                            val appLock = userPreferencesState?.appLock
                            if (appLock != null && appLock)
                                IconButton(
                                    onClick = {
                                        super.lockApp()
                                        recreate()
                                    },
                                ) {
                                    Icon(
                                        painter = painterResource(id = R.drawable.baseline_lock_24),
                                        tint = MaterialTheme.colorScheme.primary,
                                        contentDescription = "Lock App"
                                    )
                                }
                        }
                    )

                    // SettingsView sits under the app bar in the same column and takes the rest of
                    // the screen.
                    SettingsView()
                }

            }
        }

    }

    @Composable
    private fun SettingsView() {
        // Vertical scrolling is needed because the rows plus the info block can be taller than the
        // screen.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // Before the first value arrives this state is null. Each switch below then falls back
            // to false, except scramble pin.
            val userPreferencesState by viewModel.userPreferences.collectAsState()
            Text(
                text = stringResource(R.string.security_settings_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            // The switch is disabled, not hidden, when checkStrongBoxAvailability reports no
            // StrongBox on the device.
            SettingSwitchItem(
                checked = userPreferencesState?.strongBoxKey ?: false,
                onCheckedChange = { viewModel.updateStrongBoxKey(it) },
                title = R.string.strong_box_key,
                description = R.string.strong_box_key_description,
                enabled = OpenPasskeyAuthUtils.checkStrongBoxAvailability(
                    applicationContext
                )
            )
            // The follow-up option appears only while strongBoxKey is true. Turning strongBoxKey
            // off animates the row away but does not change the stored
            // askForStrongBoxOnKeyCreation value here.
            AnimatedVisibility(
                visible = userPreferencesState?.strongBoxKey ?: false,
            ) {
                SettingSwitchItem(
                    checked = userPreferencesState?.askForStrongBoxOnKeyCreation ?: false,
                    onCheckedChange = {
                        viewModel.updateAskForStrongBoxKeyCreation(
                            enable = it
                        )
                    },
                    title = R.string.ask_for_strong_box_key,
                    description = R.string.ask_for_strong_box_key_description,
                    enabled = OpenPasskeyAuthUtils.checkStrongBoxAvailability(
                        applicationContext
                    )
                )
            }
            // Enabled only when BIOMETRIC_STRONG authentication reports BIOMETRIC_SUCCESS.
            // Toggling does not write the preference directly, so the switch flips only after
            // changeAppLock's prompt succeeds and the repository update reaches the collected
            // state.
            SettingSwitchItem(
                checked = userPreferencesState?.appLock ?: false,
                onCheckedChange = { changeAppLock(it) },
                title = R.string.app_lock_title,
                description = R.string.app_lock_description,
                enabled = BiometricManager.from(applicationContext)
                    .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
            )
            SettingSwitchItem(
                checked = userPreferencesState?.allowScreenshots ?: false,
                onCheckedChange = { viewModel.updateEnableScreenshots(it) },
                title = R.string.allow_screenshot,
                description = R.string.allow_screenshot_explanation,
            )
            // Here the check is != false, so a null state or a null field shows as on. For
            // example, with preferences not yet loaded this switch reads true while the others
            // read false.
            SettingSwitchItem(
                checked = userPreferencesState?.scramblePin != false,
                onCheckedChange = {
                    viewModel.updateScramblePinLayout(
                        enable = it
                    )
                },
                title = R.string.scramble_pin,
                description = R.string.scramble_pin_explanation,
            )

            // Starts the second group of switches with the same heading style as the security
            // group.
            Text(
                text = stringResource(R.string.additional_settings_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            SettingSwitchItem(
                checked = userPreferencesState?.allowKeyboard ?: false,
                onCheckedChange = { viewModel.updateAllowKeyboard(it) },
                title = R.string.allow_keyboard,
                description = R.string.allow_keyboard_explanation,
            )
            SettingSwitchItem(
                checked = userPreferencesState?.experimentalHardwareKeyCredentialCreation ?: false,
                onCheckedChange = { viewModel.updateExperimentalKeyCreation(it) },
                title = R.string.experimental_hardware_key,
                description = R.string.experimental_hardware_key_explanation,
            )
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                val infoActivity = InfoActivity()
                infoActivity.SetupOPA()
            }

        }
    }

    @Composable
    fun SimpleComposablePreview() {
        Locator.initWith(this.application)
        SettingsView()
    }

    /**
     * Enabling and disabling app lock both need a successful strong biometric prompt bound to a
     * cipher. If BiometricUnlock returns a null cipher, no prompt is shown and no preference
     * changes, so the switch stays as it was.
     */
    private fun changeAppLock(newVal: Boolean) {
        // Create encryption key to encrypt app secret
        if (newVal) {
            // The AndroidKeyStore provider has to be loaded, with a null parameter, before it can
            // be used. The loaded store is then handed to generateAppLockKey.
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            generateAppLockKey(keyStore)


            Log.d("OPA", "Start enabling app lock")
            // The callback gets the encrypted secret and the IV. If either is null, nothing is
            // written and app lock stays off.
            val successHandler = BiometricUnlock.IAppUnlockSuccessHandler { encryptedSecret, iv ->
                if (encryptedSecret != null && iv != null) {
                    // runBlocking holds the callback, which runs on mainExecutor, until all three
                    // repository writes have finished.
                    runBlocking {
                        Locator.userPreferencesRepository.enableScreenLock(true)
                        Locator.userPreferencesRepository.setAppUnlockSecret(encryptedSecret)

                        // The IV is stored as Base64 text because this repository call takes a
                        // string.
                        Locator.userPreferencesRepository.appUnlockIV(
                            OpenPasskeyAuthUtils.b64Encode(iv)
                        )
                    }
                }
            }
            val cipher = BiometricUnlock.encryptAppSecretCypher()
            val promptInfo = BiometricUnlock.biometricPromptInfo(application)
            val unlockAppSecretPrompt = BiometricUnlock.unlockAppSecretPromt(
                successHandler,
                mainExecutor,
                this
            )
            // The CryptoObject ties the cipher to the prompt, so the cipher can only be used after
            // the user authenticates.
            if (cipher != null) unlockAppSecretPrompt.authenticate(
                promptInfo,
                BiometricPrompt.CryptoObject(cipher)
            )
        } else {
            // On disable, the callback's first value is the secret as returned by the unlock path.
            // It is required to be non-null before anything changes.
            val successHandler = BiometricUnlock.IAppUnlockSuccessHandler { success, _ ->
                if (success != null) {
                    // The in-memory app secret is set first, then the lock flag is turned off and
                    // the stored secret is replaced with this returned value.
                    Locator.setAppSecret(success)
                    runBlocking {
                        Locator.userPreferencesRepository.enableScreenLock(
                            false
                        )
                        Locator.userPreferencesRepository.setAppUnlockSecret(
                            success
                        )
                        // The IV is cleared to an empty string because the stored secret no longer
                        // goes with one.
                        Locator.userPreferencesRepository.appUnlockIV("")
                    }
                }
            }
            // Disabling uses the unlock cipher, not the encrypt cipher, so the prompt yields the
            // current secret instead of producing a new one.
            val cipher = BiometricUnlock.unlockAppSecretCypher()
            val promptInfo = BiometricUnlock.biometricPromptInfo(application)
            val unlockAppSecretPrompt = BiometricUnlock.unlockAppSecretPromt(
                successHandler,
                mainExecutor,
                this
            )
            if (cipher != null) unlockAppSecretPrompt.authenticate(
                promptInfo,
                BiometricPrompt.CryptoObject(cipher)
            )
        }
    }

    companion object {
        /**
         * The whole row is toggleable with Role.Switch, so a tap anywhere on it calls
         * onCheckedChange with the negated value. When enabled is false, taps are ignored and both
         * texts are drawn at half opacity. The description row is optional, and the title is cut
         * to one line.
         */
        @Composable
        fun SettingSwitchItem(
            modifier: Modifier = Modifier,
            checked: Boolean,
            onCheckedChange: (Boolean) -> Unit,
            @StringRes title: Int,
            @StringRes description: Int?,
            enabled: Boolean = true
        ) {
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .defaultMinSize(minHeight = 50.dp)
                    .toggleable(
                        value = checked,
                        enabled = enabled,
                        role = Role.Switch,
                        onValueChange = onCheckedChange
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the texts all the width the switch does not use, which keeps
                // the switch at the end of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    val textAlpha = if (enabled) 1f else 0.5f
                    Text(
                        text = stringResource(title),
                        modifier = Modifier.alpha(textAlpha),
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    if (description != null) {
                        Text(
                            text = stringResource(description),
                            modifier = Modifier.alpha(textAlpha),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                // The Switch has a null onCheckedChange, so it only displays the state. Clicks are
                // handled once by the row's toggleable instead of twice.
                Switch(
                    checked = checked,
                    onCheckedChange = null,
                    enabled = enabled
                )
            }
        }
    }

}
