/*
 * Dismiss button for the heat notice. It only clears the shared flag, so nothing is written to
 * Store, begin is not called, and the notice can appear again.
 */
package com.nortavel.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
/**
 * "Not now" dismisses without starting.
 */
internal fun MineScreenHeatDismissButton(showHeatNotice: MutableState<Boolean>) {
    TextButton({ showHeatNotice.value = false }) { Text("Not now") }
}
