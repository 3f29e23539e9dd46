/*
 * Builds the app's Material 3 theme: it picks a light or dark palette from the system setting,
 * re-tints that palette's primary roles from the Windows accent color when WindowsLook supplies
 * one, rounds the shapes, and sets Heebo as the font of every text style. AppTheme is the entry
 * point, and the private palettes, shapes and font helpers are used only by it. Content is then
 * composed under a right-to-left layout direction, so anything wrapped in AppTheme lays out
 * mirrored.
 */
package com.fendaren.smsdesktop.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// Fallback palettes; the primary roles are re-tinted from the OS accent when available.
private val LightColors = lightColorScheme(
    primary = Color(0xFF2952CC),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFDCE1FF),
    onPrimaryContainer = Color(0xFF001552),
    secondary = Color(0xFF595D72),
    secondaryContainer = Color(0xFFDEE1F9),
    onSecondaryContainer = Color(0xFF161B2C),
    tertiary = Color(0xFF006A60),
    tertiaryContainer = Color(0xFF9EF2E4),
    onTertiaryContainer = Color(0xFF00201C),
    background = Color(0xFFF8F9FF),
    surface = Color(0xFFF8F9FF),
    surfaceContainerHighest = Color(0xFFE1E2E9),
    surfaceContainerHigh = Color(0xFFE6E8EF),
    surfaceContainer = Color(0xFFECEDF4),
    surfaceContainerLow = Color(0xFFF2F3FA),
    surfaceContainerLowest = Color(0xFFFFFFFF)
)

/**
 * Dark counterpart of LightColors with the same roles set; any role not listed keeps the
 * darkColorScheme default.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFB6C4FF),
    onPrimary = Color(0xFF002683),
    primaryContainer = Color(0xFF0C3AB5),
    onPrimaryContainer = Color(0xFFDCE1FF),
    secondary = Color(0xFFC1C5DD),
    secondaryContainer = Color(0xFF414659),
    onSecondaryContainer = Color(0xFFDEE1F9),
    tertiary = Color(0xFF82D5C8),
    tertiaryContainer = Color(0xFF005048),
    onTertiaryContainer = Color(0xFF9EF2E4),
    background = Color(0xFF111318),
    surface = Color(0xFF111318),
    surfaceContainerHighest = Color(0xFF33353A),
    surfaceContainerHigh = Color(0xFF282A2F),
    surfaceContainer = Color(0xFF1D2024),
    surfaceContainerLow = Color(0xFF191B20),
    surfaceContainerLowest = Color(0xFF0C0E13)
)

/**
 * Corner radii grow from 8 dp at extraSmall to 32 dp at extraLarge, and each component takes the
 * size of its Material role.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(32.dp)
)

/**
 * Only the font family is swapped, so size, weight, spacing and line height from the source style
 * are kept.
 */
private fun TextStyle.withFont(family: FontFamily): TextStyle = copy(fontFamily = family)

/** Applies [family] across all type roles. */
private fun Typography.withFont(family: FontFamily): Typography = copy(
    displayLarge = displayLarge.withFont(family),
    displayMedium = displayMedium.withFont(family),
    displaySmall = displaySmall.withFont(family),
    headlineLarge = headlineLarge.withFont(family),
    headlineMedium = headlineMedium.withFont(family),
    headlineSmall = headlineSmall.withFont(family),
    titleLarge = titleLarge.withFont(family),
    titleMedium = titleMedium.withFont(family),
    titleSmall = titleSmall.withFont(family),
    bodyLarge = bodyLarge.withFont(family),
    bodyMedium = bodyMedium.withFont(family),
    bodySmall = bodySmall.withFont(family),
    labelLarge = labelLarge.withFont(family),
    labelMedium = labelMedium.withFont(family),
    labelSmall = labelSmall.withFont(family)
)

/**
 * Every weight is mapped to the same asset path, so each weight request resolves to that one file.
 */
val Heebo: FontFamily =
    FontFamily(
        Font("fonts/Heebo.ttf", FontWeight.Normal),
        Font("fonts/Heebo.ttf", FontWeight.Medium),
        Font("fonts/Heebo.ttf", FontWeight.SemiBold),
        Font("fonts/Heebo.ttf", FontWeight.Bold),
    )

/**
 * Derives a tonal color scheme from [accent] (e.g. the Windows AccentColor) so
 * the app matches the OS accent. Uses compose tonal lerps rather than full
 * HCT tones, so it's an approximation but looks native.
 */
private fun ColorScheme.withAccent(accent: Color?, dark: Boolean): ColorScheme {
    // A null accent, from a non-Windows system or a failed read, leaves the fallback palette
    // untouched.
    if (accent == null) return this
    // In dark mode primary is lifted toward white and its container pushed toward black. For
    // example, lerp with 0.45 moves each channel 45% of the way, so a red channel of 0 becomes
    // about 115 (0.45 × 255).
    return if (dark) {
        copy(
            primary = lerp(accent, Color.White, 0.45f),
            onPrimary = lerp(accent, Color.Black, 0.7f),
            primaryContainer = lerp(accent, Color.Black, 0.45f),
            onPrimaryContainer = lerp(accent, Color.White, 0.85f),
        )
    } else {
        // In light mode primary is only darkened 10% toward black, and onPrimary is fixed white.
        // The container is pale: 82% toward white turns a channel of 0 into about 209.
        copy(
            primary = lerp(accent, Color.Black, 0.1f),
            onPrimary = Color.White,
            primaryContainer = lerp(accent, Color.White, 0.82f),
            onPrimaryContainer = lerp(accent, Color.Black, 0.7f),
        )
    }
}

/**
 * Wrap the UI in this once; descendants read colors, shapes and type through MaterialTheme.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Unlike the accent, this value is not remembered, so it is read again on each recomposition
    // of AppTheme.
    val dark = isSystemInDarkTheme()
    // Read once and remembered (avoids a registry spawn per recomposition).
    val accent = remember { WindowsLook.accentColor() }
    val base = if (dark) DarkColors else LightColors
    // Typography() starts from the Material defaults before Heebo is applied, and it is rebuilt on
    // every recomposition because it is not remembered.
    MaterialTheme(
        colorScheme = base.withAccent(accent, dark),
        shapes = AppShapes,
        typography = Typography().withFont(Heebo),
    ) {
        // Render the Compose UI right-to-left.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = content)
    }
}
