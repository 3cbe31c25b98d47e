/*
 * Renders the wallet's send area in one of three states: a prompt to set a passphrase, the unlock
 * panel while locked, or, once unlocked, the recipient and amount fields with fee guidance and
 * buttons. The caller owns every MutableState. This code reads them and writes user input, the
 * send plan, the note and the fee request's state back into them.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortavel.app.data.Session
import com.nortavel.app.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun ColumnScope.WalletSendSection(
    hasPass: Boolean, soqBalance: Long,
    setPass: MutableState<Boolean>, unlocked: State<Boolean>,
    to: MutableState<String>, amount: MutableState<String>,
    ctx: Context, me: Store.Me, info: JSONObject?, scope: CoroutineScope,
    busy: MutableState<Boolean>, note: MutableState<String?>,
    plan: MutableState<SendPlan?>, refresh: MutableIntState,
) {
    if (!hasPass) {
        Text(
            "Set a passphrase first. It protects sending and your backup code. " +
            "Mining keeps working without it, even while the wallet is locked.",
            color = mute, fontSize = 13.sp,
        )
        Solid(onClick = { setPass.value = true }) { Text("Set passphrase") }
    } else if (!unlocked.value) {
        UnlockPanel()
    } else {
        // The address is trimmed on every keystroke, so leading or trailing spaces in a pasted
        // address never reach the field.
        OutlinedTextField(to.value, { to.value = it.trim() }, label = { Text("To (sq1…)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Non-digits are dropped as they are typed, so a pasted "1,500" becomes "1500". The amount
        // is therefore always a whole number or empty.
        OutlinedTextField(amount.value, { v -> amount.value = v.filter { it.isDigit() } }, label = { Text("Amount (SQZ)") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
        // Below roughly two sends' worth of fee SOQ the one-off fee grant is offered.
        val broke = soqBalance < 3358000L
        // The send estimate uses integer division: a balance of 5000000 gives 5000000 / 1629000 =
        // 3 sends.
        Text(
            "Finding coins is free: the relay pays. Sending is a transaction from your own wallet, so the Soqucoin network charges a tiny fee in SOQ (about 0.017 SOQ a send). " +
            if (broke) "You have no SOQ yet: if you've mined at least once, tap Get fee SOQ for a one-off 0.05 SOQ, enough for about 3 sends."
            else "You have SOQ for about ${soqBalance / FIND_FEE_SHORS} sends.",
            color = mute, fontSize = 12.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The note is cleared before planning, so a message from an earlier attempt does not
            // linger after a success. The button is disabled while busy is set.
            Solid(onClick = {
                note.value = null
                // Only the send plan is built here; its failure becomes the note.
                runCatching { planSend(ctx, me, to.value, amount.value, info) }
                    .onSuccess { plan.value = it }
                    .onFailure { note.value = "Not sent: ${it.message}" }
            }, enabled = !busy.value) { Text("Send") }
            if (broke) {
                // The same busy flag disables both Send and this button. The request runs in the
                // caller's scope, not in the click handler.
                Ghost(onClick = {
                    scope.launch { requestFeeSoq(ctx, me, busy, note, refresh) }
                }, enabled = !busy.value) { Text("Get fee SOQ") }
            }
            // Lock is never disabled, even while busy is set.
            Ghost(onClick = { Session.lock() }) { Text("Lock") }
        }
    }
}
