/*
 * Picks the mining toggle's label from the running flag. Because it reads ui.value, the label
 * recomposes whenever that state changes.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight

import com.nortavel.app.mining.MinerUi

@Composable
/**
 * Start/stop toggle: switches to STOP MINING while running.
 */
internal fun RowScope.MineScreenToggleLabel(ui: State<MinerUi>) {
    Text(
        if (ui.value.running) "STOP MINING" else "START MINING",
        fontWeight = FontWeight.Bold
    )
}
