package com.nortavel.app.ui

import androidx.compose.ui.graphics.Color

/** The colours of one theme, and whether it is a dark one. */
internal data class Palette(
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
