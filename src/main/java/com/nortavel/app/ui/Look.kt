package com.nortavel.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app's look, as process-lifetime StateFlows.
 */
object Look {
    /** The selected theme; "system" by default. */
    val theme = MutableStateFlow("system")
    /** Whether screen capture is blocked. */
    val blockCapture = MutableStateFlow(false)
}
