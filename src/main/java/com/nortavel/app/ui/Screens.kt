/*
 * Text formatters and small Compose building blocks for the app's screens. The private helpers
 * turn raw values into display strings: shortened IDs, grouped whole numbers, four-decimal amounts
 * and human-readable durations. Panel, Line and Solid are the shared layout pieces, using the
 * package's `rule`, `signal`, `fg`, `mute` and `mono` styling.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val FEE_RATE = 1500L
private const val FIND_FEE_SHORS = 1629000L

// Long IDs/addresses are shortened to their first 10 and last 6 characters.
private fun short_(a: String) = if (a.length > 20) "${a.take(10)}…${a.takeLast(6)}" else a

// Whole number with thousands separators, or a dash if the text is not a number.
private fun sqz(v: String?): String {
    // A null or non-numeric value returns the dash early; otherwise "1234567" becomes "1,234,567",
    // with the separator taken from the default locale.
    val n = v?.toLongOrNull() ?: return "–"
    return String.format("%,d", n)
}

// Amount in shors shown with four decimals (1e8 shors per unit).
private fun soq(shors: Long): String = String.format("%.4f", shors / 1e8)

/**
 * Thresholds pick the unit: under 90 s shows seconds, under 5400 s minutes, under 172800 s hours,
 * else days; e.g. 4000 s gives "67 min" and 7200 s gives "2.0 h".
 */
private fun duration(seconds: Double): String = when {
    seconds.isNaN() || seconds.isInfinite() -> "–"
    seconds < 90 -> String.format("%.0f s", seconds)
    seconds < 5400 -> String.format("%.0f min", seconds / 60)
    seconds < 172800 -> String.format("%.1f h", seconds / 3600)
    else -> String.format("%.1f days", seconds / 86400)
}

/**
 * Bordered full-width column with 8 dp between children; the index is zero-padded, so 3 shows as
 * "[03] ", and it appears only when a title is given.
 */
@Composable
fun Panel(title: String? = null, index: Int? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().border(2.dp, rule).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (title != null) {
            Row {
                if (index != null) Text(
                    String.format("[%02d] ", index),
                    style = MaterialTheme.typography.labelMedium, color = signal,
                )
                Text(title.uppercase(), style = MaterialTheme.typography.labelMedium, color = fg)
            }
        }
        content()
    }
}

/**
 * The weighted label is measured after the value, so a long label shrinks while the value keeps
 * its full width.
 */
@Composable
fun Line(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        Text(label.uppercase(), style = MaterialTheme.typography.labelSmall, color = mute,
            modifier = Modifier.weight(1f, fill = false).padding(end = 12.dp))
        Text(value, fontFamily = mono, fontSize = 13.sp, color = fg)
    }
}

/**
 * Material Button with square corners, passing the other arguments through unchanged.
 */
@Composable
fun Solid(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true,
          content: @Composable RowScope.() -> Unit) {
    Button(onClick, modifier = modifier, enabled = enabled, shape = RectangleShape, content = content)
}
