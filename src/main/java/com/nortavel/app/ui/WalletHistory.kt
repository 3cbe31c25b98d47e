/*
 * Lists wallet history entries and labels each one as mined, sent or received. Each line shows a
 * confirmation count, measured against the chain tip in info, and a signed amount.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.nortavel.app.core.Bech32m
import com.nortavel.app.core.Keys
import com.nortavel.app.core.unhex
import com.nortavel.app.data.Store
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ColumnScope.WalletHistory(info: JSONObject?, history: JSONArray, me: Store.Me) {
    val tip = info?.optInt("tipHeight") ?: 0
    for (j in 0 until history.length()) {
        val h = history.getJSONObject(j)
        // With tip 105 and height 100, conf is 6 and the entry reads done. The tip falls back to 0
        // when info is null.
        val conf = tip - h.optInt("height") + 1
        val mine = h.optString("from") == me.programHex
        val what =
            if (h.optString("type") == "mint") "Mined"
            else if (mine) "Sent to ${short(Bech32m.encode(Keys.HRP, h.optString("to").unhex()))}"
            else "Received"
        val sign = if (h.optString("type") == "transfer" && mine) "-" else "+"
        // Entries with six or more confirmations are shown as done.
        Line("$what · ${if (conf < 6) "$conf conf" else "done"}", "$sign${sqz(h.optString("amount"))}")
    }
}
