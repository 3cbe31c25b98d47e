package com.nortavel.app.ui

import android.content.Context
import com.nortavel.app.data.Store
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app's look, as process-lifetime StateFlows. MainActivity starts them from what Store saved.
 */
object Look {
    /** The selected theme; "system" by default. */
    val theme = MutableStateFlow("system")
    /** Whether screen capture is blocked. */
    val blockCapture = MutableStateFlow(false)

    /** Saves the theme ("system", "light" or "dark") and applies it. */
    fun setTheme(ctx: Context, mode: String) {
        Store.setTheme(ctx, mode)
        theme.value = mode
    }
}
