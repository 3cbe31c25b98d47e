/*
 * Lists each submission from the observed miner state as a row labelled with its reference height,
 * then shows a fixed note about when found coins count.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp
import com.nortavel.app.mining.MinerUi

class MinerSubmissionsPanel(private val ui: State<MinerUi>) {
    @Composable
    operator fun ColumnScope.invoke() {
        for (s in ui.value.submissions) {
            val txid = s.txid
            // A present txid marks a success and shows the reward; otherwise the row shows the
            // error text, or "failed" when that is null too.
            if (txid != null) {
                Line("Block ref ${s.refHeight}", "+${sqz(s.reward)} SQZ")
            } else {
                Line("Block ref ${s.refHeight}", s.error ?: "failed")
            }
        }
        Text(
            "Found coins count once their transaction is in a SOQ block (about a minute).",
            color = mute, fontSize = 12.sp
        )
    }
}
