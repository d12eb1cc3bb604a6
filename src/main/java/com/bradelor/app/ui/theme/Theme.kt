/*
 * Builds fixed light and dark Material 3 colour schemes and wraps app content in one of them,
 * chosen by darkTheme, which defaults to the system setting.
 */
package com.bradelor.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any role not set here keeps the lightColorScheme default. Tertiary reuses the reminder module
 * colour.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF2F6FD0),
    secondary = Color(0xFF5B6B80),
    tertiary = ModuleColors.reminder,
    background = Color(0xFFF6F8FB),
    surface = Color(0xFFFFFFFF),
)

/**
 * Dark tertiary is a separate lighter value, not taken from ModuleColors.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF9CC2FF),
    secondary = Color(0xFFB7C4D6),
    tertiary = Color(0xFFFFC57A),
    background = Color(0xFF10141A),
    surface = Color(0xFF161B22),
)

/** 应用主题：跟随系统浅色/深色 */
@Composable
fun BradeLorTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
