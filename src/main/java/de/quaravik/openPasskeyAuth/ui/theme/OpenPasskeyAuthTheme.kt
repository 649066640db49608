/*
 * Wraps content in MaterialTheme with Material 3's default dark or light color scheme. The system
 * dark-mode setting picks the scheme each time the function composes.
 */
package de.quaravik.openPasskeyAuth.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun OpenPasskeyAuthTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
