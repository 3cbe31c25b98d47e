/*
 * Shows the wallet's address and two actions on it: copying it and sending it through the system
 * share sheet. The copy action writes its result into the shared note state, so the hosting screen
 * can show it. The address comes only from the Store.Me passed in.
 */
package com.nortavel.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortavel.app.data.Store

internal class WalletAddressActions(
    private val me: Store.Me,
    private val ctx: Context,
    private val note: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(me.address, fontFamily = mono, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Ghost({
                copy(ctx, me.address)
                // The longer message, which mentions the 60 s clearing, is used only when
                // Store.clipboardWipe returns true; otherwise the plain confirmation is used.
                note.value = if (Store.clipboardWipe(ctx)) "Address copied. The clipboard clears itself in 60 s." else "Address copied"
            }) {
                Text("Copy")
            }
            Ghost({
                // Wrapping the send intent in createChooser makes the app picker appear every
                // time, instead of a remembered default app.
                ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, me.address), "Share address"))
            }) {
                Text("Share")
            }
        }
    }
}
