/*
 * Reusable composable lambdas for an app bar title and outlined icons, each reading its label from
 * string resources during composition. Because they are vals on an object, each lambda is created
 * once and can be passed wherever a composable content slot is expected.
 */
package de.quaravik.openPasskeyAuth.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.quaravik.openPasskeyAuth.R

// Shared composable lambdas used by MainActivity.kt
internal object ComposableSingletonsMainActivityKt {
    /**
     * Two localized strings are joined by a fixed, untranslated " - ", so "App" and "Passkeys"
     * render as "App - Passkeys".
     */
    val appBarTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.title_activity_main) + " - " + stringResource(R.string.passkeys),
        )
    }

    /**
     * No tint is given here, so the icon takes the surrounding content color.
     */
    val lockIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Lock,
            contentDescription = stringResource(R.string.lock),
        )
    }

    val infoIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Info,
            contentDescription = stringResource(R.string.info_activity_name),
        )
    }

    val settingsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Settings,
            contentDescription = stringResource(R.string.title_activity_settings),
        )
    }

    /**
     * Primary tint is read from the active theme, so it follows light and dark schemes.
     */
    val editIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Edit,
            contentDescription = stringResource(R.string.edit_key_description),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    val dragHandleIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.DragHandle,
            contentDescription = stringResource(R.string.reorder),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * The error color sets this icon apart from the primary-tinted edit and reorder icons.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Delete,
            contentDescription = stringResource(R.string.delete),
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
