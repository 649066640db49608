/*
 * Holds composable lambdas for the settings screen's title and its back and lock icons. Each is
 * created once, so every use shares the same instance. The title text and icon descriptions come
 * from string resources and follow the device locale.
 */
package de.quaravik.openPasskeyAuth.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import de.quaravik.openPasskeyAuth.R

internal object ComposableSingletonsSettingsActivity {
    val settingsTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.title_activity_settings))
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }

    val lockIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Lock,
            contentDescription = stringResource(R.string.lock)
        )
    }
}
