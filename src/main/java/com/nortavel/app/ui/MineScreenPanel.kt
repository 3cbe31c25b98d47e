/*
 * Shows a thread-count slider and a charging-only switch that edit the caller's state holders and
 * save to Store. While the user drags, the slider changes only the float state. It saves the
 * whole-number value to Store once the drag ends, and it is disabled while the miner is running.
 * The switch updates its state and Store in the same callback.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.nortavel.app.data.Store
import com.nortavel.app.mining.MinerUi

@Composable
/**
 * Threads slider + charging-only switch.
 */
internal fun ColumnScope.MineScreenPanel(
    maxT: Int,
    ctx: Context,
    threads: MutableFloatState,
    ui: State<MinerUi>,
    chargingOnly: MutableState<Boolean>,
) {
    // toInt truncates the slider's float, so the label always shows a whole thread count.
    Text("Threads: ${threads.floatValue.toInt()} of $maxT (each uses 64 MB)", color = mute)
    // With maxT of 1 there is only one possible value, so the slider is left out.
    if (maxT > 1) {
        // For maxT 4, steps is 2, which gives stops at 1, 2, 3 and 4. Saving in
        // onValueChangeFinished means Store is written once per drag rather than on every move.
        Slider(
            value = threads.floatValue,
            onValueChange = { threads.floatValue = it },
            valueRange = 1f..maxT.toFloat(),
            // Slider tick count: the discrete stops strictly between the two endpoints.
            steps = (maxT - 2).coerceAtLeast(0),
            enabled = !ui.value.running,
            onValueChangeFinished = { Store.setThreads(ctx, threads.floatValue.toInt()) }
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column the leftover width, keeping the switch at the row's
        // end.
        Column(Modifier.weight(1f)) {
            Text("Only while charging")
            Text(
                if (chargingOnly.value) "Mines only when plugged in"
                else "Off: mines on battery too, pausing below 25% battery",
                fontSize = 12.sp, color = mute
            )
        }
        Switch(
            checked = chargingOnly.value,
            onCheckedChange = { chargingOnly.value = it; Store.setChargingOnly(ctx, it) }
        )
    }
}
