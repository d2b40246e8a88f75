/*
 * Builds a single light Material 3 color scheme from the shared palette and wraps content in
 * MaterialTheme with it and the app typography; RezervMasaTheme never switches to another scheme.
 */
package com.example.rezervmasa.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Several roles share one constant (primary and tertiary use Brand, three containers use
 * BrandSoft), so editing a palette value moves them together; surfaceTint is Transparent so
 * elevated surfaces get no primary tint.
 */
private val LightColors = lightColorScheme(
    primary = Brand,
    onPrimary = White,
    primaryContainer = BrandSoft,
    onPrimaryContainer = BrandDark,
    inversePrimary = BrandSoft,
    secondary = BrandDark,
    onSecondary = White,
    secondaryContainer = BrandSoft,
    onSecondaryContainer = BrandDark,
    tertiary = Brand,
    onTertiary = White,
    tertiaryContainer = BrandSoft,
    onTertiaryContainer = BrandDark,
    background = Sand,
    onBackground = Ink,
    surface = White,
    onSurface = Ink,
    surfaceVariant = BrandSoft,
    onSurfaceVariant = Muted,
    surfaceTint = Color.Transparent,
    inverseSurface = BrandDark,
    inverseOnSurface = Sand,
    error = Danger,
    onError = White,
    errorContainer = Color(0xFFF8E6E1),
    onErrorContainer = Danger,
    outline = Muted,
    outlineVariant = Color(0xFFD7E0DA),
    scrim = Ink,
)

@Composable
fun RezervMasaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = Typography,
        content = content,
    )
}
