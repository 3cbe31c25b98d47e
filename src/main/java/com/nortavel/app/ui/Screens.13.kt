/*
 * A composable confirmation dialog for deleting the wallet. It keeps the typed word, passphrase,
 * error text and busy flag in remembered state, and checks them on the Delete click. Verification
 * runs on the IO dispatcher in a coroutine. onConfirm runs only after every check passes.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Confirmation dialog for removing the wallet; the user must type DELETE and,
// when a passphrase is set, enter it before onConfirm runs.
@Composable
private fun DeleteDialog(
    hasPass: Boolean,
    onClose: () -> Unit,
    onConfirm: () -> Unit,
) {
    val context = LocalContext.current
    // This scope is tied to the dialog's composition, so a pending verification is cancelled if
    // the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    var typed by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    // While busy is true, both buttons are disabled and outside dismissal is ignored, so a check
    // can't be started twice or dropped midway.
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text("Delete this wallet?", color = hot, fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("This removes the wallet from this phone. Only its backup code can bring it back. Type DELETE to confirm.",
                    color = mute, fontSize = 13.sp)
                OutlinedTextField(typed, { typed = it }, singleLine = true,
                    label = { Text("Type DELETE") }, modifier = Modifier.fillMaxWidth())
                if (hasPass) PassField(pass, "Passphrase") { pass = it }
                err?.let { Text(it, color = hot, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = wrap@{
                    // The comparison is exact and case-sensitive, so "delete" or "DELETE " fails,
                    // and it is checked before the passphrase.
                    if (typed != "DELETE") { err = "Type DELETE exactly to confirm."; return@wrap }
                    // The passphrase is copied into a char array, and that copy is what gets
                    // verified and then passed to wipe.
                    val p = pass.toCharArray()
                    // An empty passphrase is accepted only when the wallet has none.
                    if (hasPass && p.isEmpty()) { err = "Enter the passphrase."; return@wrap }
                    busy = true; err = null
                    scope.launch {
                        // The || short-circuits, so with no passphrase set no repository is
                        // created and ok is true.
                        val ok = !hasPass || withContext(Dispatchers.IO) {
                            WalletRepository(context.applicationContext)
                                .verifyPassphrase(p).also { wipe(p) }
                        }
                        // busy is cleared on both outcomes, so after a wrong passphrase the fields
                        // stay filled and the user can retry at once.
                        busy = false
                        if (ok) onConfirm() else err = "Passphrase incorrect."
                    }
                },
                enabled = !busy,
                border = BorderStroke(1.dp, hot),
                colors = ButtonDefaults.buttonColors(containerColor = hot, contentColor = dim),
            ) { Text("Delete", fontWeight = FontWeight.Black) }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy) { Text("Cancel") } },
    )
}
