/*
 * Shows a modal passphrase prompt that unlocks the store on a coroutine and passes the unlocked
 * result to the caller. The typed text, the last error and a busy flag live in remembered Compose
 * state and drive which buttons are enabled.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortavel.app.data.Store
import kotlinx.coroutines.launch

/**
 * onOpen is called only after Store.unlock returns. An exception from either call is shown as the
 * error instead.
 */
@Composable
private fun AskPassDialog(
    title: String,
    onClose: () -> Unit,
    onOpen: (Store.Unlocked) -> Unit,
) {
    val ctx: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pass by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    AlertDialog(
        // The dialog cannot be dismissed while an unlock is running.
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // Set before the suspending call so both buttons disable, which prevents a
                        // second unlock from starting at the same time.
                        busy = true
                        // Clears the previous failure so it is not shown during a retry.
                        err = null
                        try {
                            onOpen(Store.unlock(ctx, pass))
                        } catch (e: Exception) {
                            err = e.message ?: "Wrong passphrase"
                        } finally {
                            // Runs on both success and failure. Without it, the dialog could never
                            // be dismissed again.
                            busy = false
                        }
                    }
                },
                enabled = pass.isNotEmpty() && !busy,
            ) {
                Text(if (busy) "Unlocking…" else "Unlock")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !busy) {
                Text("Cancel")
            }
        },
        title = { Text(title, fontFamily = Display) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every edit writes back to pass, and Unlock becomes enabled once pass is
                // non-empty.
                PassField(pass, "Passphrase") { pass = it }
                err?.let {
                    Text(it, color = Hot, fontSize = 13.sp)
                }
            }
        },
    )
}
