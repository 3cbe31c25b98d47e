/*
 * Draws one row per entry in the JSON list, each with its rank, its address and its balance, and
 * places dividers between the rows. The address of each entry is compared with the owner's address
 * from Store.Me. The matching row shows "You" in the signal color.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortavel.app.data.Store

import org.json.JSONArray

/** Rows of the top list: rank, address (or "You" for your own), balance. */
private class TopScreenPanel(private val list: JSONArray, private val me: Store.Me) {

  @Composable
  operator fun ColumnScope.invoke() {
    // An empty list draws nothing. The list length is read again on each pass and again in the
    // divider check.
    for (i in 0 until list.length()) {
      val e = list.getJSONObject(i)
      // This is an exact string match, so an address that differs in any character is not marked
      // as your own.
      val mine = e.optString("address") == me.address
      Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
        // org.json's optInt yields 0 when the rank is missing. The fixed 32dp width keeps the
        // ranks in one aligned column.
        Text(e.optInt("rank").toString(), Modifier.width(32.dp), color = mute, fontFamily = mono)
        // A weight of 1f gives the address all the width that is left, which pushes the balance to
        // the right edge of the row.
        Text(
          if (mine) "You" else short(e.optString("address")),
          Modifier.weight(1f),
          color = if (mine) signal else MaterialTheme.colorScheme.onSurface,
          fontSize = 13.sp,
          fontFamily = mono
        )
        Text(sqz(e.optString("balance")), fontSize = 13.sp, fontFamily = mono)
      }
      // A divider goes only between entries, so there is none after the last row. A single entry
      // shows no divider at all.
      if (i < list.length() - 1) {
        HorizontalDivider(color = mute.copy(alpha = 0.35f))
      }
    }
  }
}
