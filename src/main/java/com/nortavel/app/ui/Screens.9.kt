/*
 * Shows a confirmation dialog before an SQZ send and keeps the Send button disabled until the
 * recipient checks pass. SendConfirmDialog keeps two pieces of local state, the first-send
 * checkbox and the typed suffix, and works out canSend from them and the plan on every
 * recomposition. While busy is true, both buttons and outside dismissal are disabled, so onSend or
 * onCancel cannot fire again during a send.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SendConfirmDialog(plan: SendPlan, busy: Boolean, onCancel: () -> Unit, onSend: () -> Unit) {
    // These values are held with remember and no key, so the tick and the typed text reset only
    // when the dialog leaves composition, not when a different plan is passed in.
    var checked by remember { mutableStateOf(false) }
    // For a look-alike recipient, sending stays disabled until the last six characters
    // of the destination address are typed in.
    var typed by remember { mutableStateOf("") }
    val lookalikeCleared = plan.lookalike == null ||
        typed.trim().equals(plan.to.takeLast(6), ignoreCase = true)
    val firstTimeCleared = !plan.firstTime || checked
    // Both gates must hold, and a plan that is neither a first send nor a look-alike can be sent
    // at once.
    val canSend = firstTimeCleared && lookalikeCleared
    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        confirmButton = {
            TextButton(onClick = onSend, enabled = canSend && !busy) {
                Text(if (busy) "Sending…" else "Send")
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !busy) { Text("Cancel") }
        },
        title = {
            Text("Send ${"%,d".format(plan.amount)} SQZ?", fontFamily = Display)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("To", color = Mute, fontSize = 12.sp)
                Text(
                    plan.to.chunked(4).joinToString(" "),
                    fontFamily = Mono,
                    fontSize = 13.sp,
                )
                Text(
                    "Network fee about 0.017 SOQ. A send can't be undone.",
                    color = Mute,
                    fontSize = 12.sp,
                )
                if (plan.lookalike != null) {
                    // Warn, show the similar known address, and ask for the confirmation characters.
                    Text(
                        "Careful: this looks like an address you know, but it is a different one:",
                        color = Hot,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        plan.lookalike.chunked(4).joinToString(" "),
                        fontFamily = Mono,
                        fontSize = 12.sp,
                        color = Mute,
                    )
                    Text(
                        "Scammers make look-alike addresses. Type the last 6 characters of the " +
                            "address you are sending to, to continue.",
                        color = Mute,
                        fontSize = 12.sp,
                    )
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { typed = it },
                        label = { Text("last 6 characters") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (plan.firstTime) {
                    // A first send to this address needs an explicit confirmation.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Ticking the box changes only local state, which feeds firstTimeCleared
                        // above.
                        Checkbox(checked = checked, onCheckedChange = { checked = it })
                        Text(
                            "You haven't sent to this address before. I've checked it with " +
                                "the person I'm paying.",
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        },
    )
}
