/*
 * Lays out the wallet screen as a column of panels, passing state objects in by reference so every
 * panel reads and writes the same values. The note state is shared: the address and send panels
 * receive it, and this body shows whatever message it holds right below the send panel. The send
 * panel also gets plan, busy and refresh.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.nortavel.app.data.Store
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Body of the wallet screen: address, balance and send panels, the last note and, when there is
 * any, the transaction history. */
internal class WalletScreenContent(
    private val info: JSONObject?,
    private val me: Store.Me,
    private val ctx: Context,
    private val note: MutableState<String?>,
    private val soqBalance: Long,
    private val hasPass: Boolean,
    private val setPass: MutableState<Boolean>,
    private val unlocked: State<Boolean>,
    private val to: MutableState<String>,
    private val amount: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val plan: MutableState<SendPlan?>,
    private val refresh: MutableIntState,
) {
    /**
     * Written as a ColumnScope extension, so it can only be called inside a column, and the panels
     * and texts stack in the caller's order.
     */
    @Composable
    fun ColumnScope.Content() {
        Title("Wallet", hexOf("WALLET") + "  ·  your SQZ")
        Panel("Your address", 1) {
            with(WalletAddressActions(me, ctx, note)) { Content() }
        }
        Panel("Balance", 2) {
            with(WalletBalanceLines(info, soqBalance, ctx, hasPass)) { Content() }
        }
        Panel("Send SQZ", 3) {
            WalletSendSection(
                hasPass,
                soqBalance,
                setPass,
                unlocked,
                to,
                amount,
                ctx,
                me,
                info,
                scope,
                busy,
                note,
                plan,
                refresh,
            )
        }
        // Shown only while note is non-null; setting it back to null removes the line.
        note.value?.let { message -> Text(message, color = signal) }
        // The history panel appears only when info is non-null and its history array has at least
        // one entry; a missing key or an empty array skips it.
        info?.optJSONArray("history")?.takeIf { it.length() > 0 }?.let { history ->
            Panel("History", 4) {
                WalletHistory(info, history, me)
            }
        }
        ContactLine()
    }
}
