package com.garsavik.app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Brand + semantic palette ─────────────
val Brand   = Color(0xFF17A64B)
val Brand2  = Color(0xFF0E7A37)
/**
 * The Brand green itself, so "good" KPI values match the light scheme's primary color.
 */
val Good    = Brand
val Warn    = Color(0xFFD98324)
/**
 * Used as the error color in both schemes and for the "bad" tone, so changing it changes all
 * three.
 */
val Bad     = Color(0xFFE5484D)
val Muted   = Color(0xFF7A8882)
val PageBg  = Color(0xFFF5F7F6)

private val LightColors: ColorScheme = lightColorScheme(
    primary = Brand,
    secondary = Brand2,
    background = PageBg,
    surface = Color.White,
    surfaceVariant = Color(0xFFEAF2F0),
    error = Bad,
)

/**
 * Unlike the light scheme, this one sets its own on-colors instead of keeping the Material
 * defaults.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF22C55E), onPrimary = Color(0xFF06150C),
    secondary = Brand,
    background = Color(0xFF0A0E0C), onBackground = Color(0xFFEEF3F0),
    surface = Color(0xFF111613), onSurface = Color(0xFFEEF3F0),
    surfaceVariant = Color(0xFF161C18),
    error = Bad,
)

/** App theme. Uses the dark color scheme by default. */
@Composable
fun GarsaVikTheme(darkTheme: Boolean = true, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}

/** KPI value color for a semantic tone, or unspecified to inherit the surrounding text color. */
fun toneColor(tone: String?): Color = when (tone) {
    "good" -> Good
    "warn" -> Warn
    "bad"  -> Bad
    else   -> Color.Unspecified
}
