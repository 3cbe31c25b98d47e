/*
 * Reads the observed miner state on each recomposition and shows the hashrate (or Idle), the
 * status, an optional estimated time, a memory note and the session counters.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import com.nortavel.app.mining.MinerUi

class MinerStatsPanel(private val ui: State<MinerUi>) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            if (ui.value.running) "%.1f H/s".format(ui.value.hashrate) else "Idle",
            color = fg, fontSize = 36.sp, fontFamily = display
        )
        // Only the exact status "Mining" gets the signal colour; any other text is muted.
        Text(ui.value.status, color = if (ui.value.status == "Mining") signal else mute)
        val exp = ui.value.expectedHashes
        // The positive hashrate check guards the division, e.g. 1,200,000 expected hashes at 400
        // H/s gives 3000, which is passed to duration.
        if (exp != null && ui.value.running && ui.value.hashrate > 0) {
            Line("Typical time to find one", duration(exp / ui.value.hashrate))
        }
        val note = ui.value.memoryNote
        if (note != null) Text(note, color = warn, fontSize = 13.sp)
        // %,d groups digits with the locale's separator, e.g. 1234567 shows as 1,234,567 in an
        // English locale.
        Line("Hashes this session", "%,d".format(ui.value.hashes))
        Line("Found / accepted", "${ui.value.found} / ${ui.value.accepted}")
    }
}
