/*
 * Draws one battery heat reading in a column. It shows the temperature coloured by heatColour, an
 * optional Android thermal label, the battery level with a charging marker, and a fixed warning
 * text about the heat limits.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.nortavel.app.mining.Heat

class HeatPanel(private val reading: Heat.Reading) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Battery temperature", color = mute)
            // Rounds to one decimal and adds a degree sign, e.g. 41.96 shows as 42.0°C.
            Text("%.1f\u00B0C".format(reading.tempC), color = heatColour(reading),
                fontWeight = FontWeight.Bold, fontFamily = mono)
        }
        // The thermal row is left out entirely when the reading carries no label.
        reading.thermalLabel?.let { Line("Phone heat (Android)", it) }
        // For example, a level of 80 with plugged true gives "80% · charging", and with plugged
        // false gives just "80%".
        Line("Battery", "${reading.level}%" + if (reading.plugged) " \u00B7 charging" else "")
        // The temperatures in this text are fixed wording only; nothing in this panel reads or
        // enforces them.
        Text(
            "Mining pauses at 42\u00B0C until the battery is back under 38\u00B0C, and stops " +
            "completely at 45\u00B0C or if Android reports critical heat. These are software " +
            "safeguards and could fail: don't leave the phone mining unattended or overnight.",
            color = mute, fontSize = 12.sp
        )
    }
}
