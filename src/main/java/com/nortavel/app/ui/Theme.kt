/*
 * Builds the app's Material 3 theme from two fixed palettes and applies the one chosen by a mode
 * string. NortavelTheme picks the light or dark palette, publishes it through LocalPalette, and
 * passes MaterialTheme a color scheme derived from it, along with shared typography and square
 * shapes. The top-level color getters read LocalPalette, so they give the chosen palette only
 * inside NortavelTheme's content; outside it they fall back to DarkPalette. Fonts are variable
 * font resources fixed at set weights and widths.
 */
package com.nortavel.app.ui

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
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortavel.app.R

// "ink & signal": un único naranja, radio 0. Soporta modo claro ("papel") y
// oscuro ("carbón").

data class Palette(
    val paper: Color,
    val panel: Color,
    val ink: Color,
    val mute: Color,
    val signal: Color,
    val onSignal: Color,
    val warn: Color,
    val hot: Color,
    val dark: Boolean,
)

/**
 * signal and onSignal hold the same values in both palettes, so only the neutral, warn and hot
 * colors change between modes.
 */
val LightPalette = Palette(
    paper = Color(0xFFE9E6DF),
    panel = Color(0xFFDFDBD2),
    ink = Color(0xFF0F0F0E),
    mute = Color(0xFF5C5850),
    signal = Color(0xFFFF4A1C),
    onSignal = Color(0xFF0F0F0E),
    warn = Color(0xFF8A5300),
    hot = Color(0xFFB3261E),
    dark = false,
)

/**
 * paper and ink are the light palette's values swapped, which keeps text contrast in both modes.
 */
val DarkPalette = Palette(
    paper = Color(0xFF0F0F0E),
    panel = Color(0xFF181816),
    ink = Color(0xFFE9E6DF),
    mute = Color(0xFF98938A),
    signal = Color(0xFFFF4A1C),
    onSignal = Color(0xFF0F0F0E),
    warn = Color(0xFFFFC857),
    hot = Color(0xFFFF6B5E),
    dark = true,
)

/**
 * The default is used only when no provider wraps the caller. Being static, a change of palette
 * recomposes the whole provided subtree.
 */
val LocalPalette = staticCompositionLocalOf { DarkPalette }

// Instancia la fuente variable con el peso (y el ancho) indicados.
@OptIn(ExperimentalTextApi::class)
private fun archivo(weight: Int, width: Float) = Font(
    R.font.archivo,
    FontWeight(weight),
    variationSettings = FontVariation.Settings(
        FontVariation.weight(weight),
        FontVariation.width(width),
    )
)

/**
 * Only the weight axis is set here, so the monospace faces keep the font's default width.
 */
@OptIn(ExperimentalTextApi::class)
private fun jetbrains(weight: Int) = Font(
    R.font.jetbrains_mono,
    FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight))
)

val sans = FontFamily(archivo(400, 100f), archivo(600, 100f), archivo(700, 100f))
/**
 * A single face at weight 800 and width 125, so every style using Display renders with that one
 * face.
 */
val display = FontFamily(archivo(800, 125f))
val mono = FontFamily(jetbrains(400), jetbrains(600))

/**
 * Title and body styles keep Material's default sizes and swap only the family. Label styles are
 * new TextStyles, so they inherit no default line height. Unlisted slots, such as display,
 * headline and titleSmall, keep the default font family.
 */
private val type = Typography().let { base ->
    Typography(
        titleLarge = base.titleLarge.copy(fontFamily = display),
        titleMedium = base.titleMedium.copy(fontFamily = sans),
        bodyLarge = base.bodyLarge.copy(fontFamily = sans),
        bodyMedium = base.bodyMedium.copy(fontFamily = sans),
        bodySmall = base.bodySmall.copy(fontFamily = sans),
        labelLarge = TextStyle(
            fontFamily = mono, fontWeight = FontWeight(600), fontSize = 12.sp, letterSpacing = 1.sp
        ),
        labelMedium = TextStyle(
            fontFamily = mono, fontSize = 11.sp, letterSpacing = 1.sp
        ),
        labelSmall = TextStyle(
            fontFamily = mono, fontSize = 10.sp, letterSpacing = 0.8.sp
        ),
    )
}

/**
 * Every shape slot gets zero radius, so components that take their shape from MaterialTheme draw
 * square corners.
 */
private val square = RoundedCornerShape(0.dp)
private val shapes = Shapes(
    extraSmall = square, small = square, medium = square, large = square, extraLarge = square
)

private fun scheme(palette: Palette): ColorScheme {
    // Starting from Material's light or dark defaults means the roles not overridden below, such
    // as tertiary or the error containers, still match the mode.
    val base = if (palette.dark) darkColorScheme() else lightColorScheme()
    return base.copy(
        primary = palette.signal,
        onPrimary = palette.onSignal,
        secondary = palette.signal,
        background = palette.paper,
        onBackground = palette.ink,
        surface = palette.paper,
        onSurface = palette.ink,
        surfaceVariant = palette.panel,
        onSurfaceVariant = palette.mute,
        error = palette.hot,
        outline = palette.ink,
        outlineVariant = palette.mute,
        surfaceContainer = palette.paper,
        surfaceContainerHigh = palette.panel,
    )
}

@Composable
fun NortavelTheme(mode: String = "system", content: @Composable () -> Unit) {
    // Any string other than "light" or "dark", including the default "system", follows the device
    // setting.
    val dark = when (mode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    val palette = if (dark) DarkPalette else LightPalette
    // The provider wraps MaterialTheme so that the getters below and MaterialTheme.colorScheme
    // resolve to the same palette.
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(
            colorScheme = scheme(palette),
            typography = type,
            shapes = shapes,
            content = content
        )
    }
}

// Accesos directos a la paleta activa.
val paper: Color @Composable get() = LocalPalette.current.paper
val PanelColor: Color @Composable get() = LocalPalette.current.panel
val fg: Color @Composable get() = LocalPalette.current.ink
/**
 * rule returns the same ink color as fg.
 */
val rule: Color @Composable get() = LocalPalette.current.ink
val mute: Color @Composable get() = LocalPalette.current.mute
val signal: Color @Composable get() = LocalPalette.current.signal
val onSignal: Color @Composable get() = LocalPalette.current.onSignal
val warn: Color @Composable get() = LocalPalette.current.warn
val hot: Color @Composable get() = LocalPalette.current.hot
