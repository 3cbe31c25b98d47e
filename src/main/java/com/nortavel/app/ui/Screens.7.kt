/*
 * Shows a dialog that either sets a first passphrase or changes an existing one for the wallet.
 * The three text fields write into remembered state, and that state decides whether Save is
 * enabled. Save starts a coroutine that calls Wallet off the main thread. It closes the dialog on
 * success. On failure it shows an error line and unlocks the buttons again. While busy, Save,
 * Cancel and outside taps are all blocked.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun PassphraseDialog(change: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var old by remember {
        mutableStateOf("")
    }
    var p1 by remember {
        mutableStateOf("")
    }
    var p2 by remember {
        mutableStateOf("")
    }
    var err by remember {
        mutableStateOf<String?>(null)
    }
    var busy by remember {
        mutableStateOf(false)
    }
    // Save needs at least 10 characters, both entries equal, and a current passphrase when
    // changing; for example, "abcdefghij" typed twice passes in set mode but not in change mode
    // while old is empty.
    val ok = p1.length >= 10 && p1 == p2 && (!change || old.isNotEmpty())
    // A dismiss request is ignored while busy, so the dialog stays up until the wallet call
    // returns.
    AlertDialog(onDismissRequest = {
        if (!busy) onClose()
    }, confirmButton = {
        TextButton(onClick = {
            scope.launch {
                // Setting busy first disables both buttons before the wallet call starts, and
                // clearing err removes the previous failure's message.
                busy = true
                err = null
                try {
                    // The wallet call runs on Dispatchers.Default rather than the UI thread;
                    // onClose runs back in the caller's context afterwards.
                    withContext(Dispatchers.Default) {
                        // The old field appears only in change mode, so in set mode old stays
                        // empty and enableEncryption is chosen.
                        if (change || old.isNotEmpty()) Wallet.rekeyWallet(
                            context,
                            old, p1
                        )
                        else Wallet.enableEncryption(context, p1)
                    }
                    onClose()
                } catch (e: Exception) {
                    val m = e.message.orEmpty()
                    // The exception message is matched by substring, so any message mentioning
                    // "incorrect" or "passphrase" becomes the wrong-passphrase text.
                    err = when {
                        "incorrect" in m || "passphrase" in m ->
                            "The current passphrase isn't right"
                        m.startsWith("the passphrase") -> m
                        else -> "Couldn't change the passphrase"
                    }
                    // busy is cleared only on failure; on success the dialog closes instead.
                    busy = false
                }
            }
        }, enabled = ok && !busy) {
            if (busy) CircularProgressIndicator(
                Modifier.size(14.dp),
                color = Acid,
                strokeWidth = 2.dp
            )
            else Text("Save")
        }
    }, dismissButton = {
        TextButton(onClick = onClose, enabled = !busy) { Text("Cancel") }
    }, title = {
        Text(
            if (change) "Change the passphrase" else "Set a passphrase",
            style = display
        )
    }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "At least 10 characters. A few unrelated words are easier to remember than symbols. It can't be recovered: if you forget it, restore the wallet from its backup code.",
                color = mute,
                fontSize = 13.sp
            )
            if (change) {
                PassField(
                    old,
                    "Current passphrase"
                ) { old = it }
            }
            PassField(
                p1,
                "New passphrase"
            ) { p1 = it }
            PassField(
                p2,
                "Repeat it"
            ) { p2 = it }
            // The hint counts down to the minimum, so a 7-character entry shows "3 more
            // characters".
            if (p1.isNotEmpty() && p1.length < 10) Text(
                "${10 - p1.length} more characters",
                color = mute,
                fontSize = 12.sp
            )
            if (p2.isNotEmpty() && p1 != p2) Text(
                "The two don't match yet",
                color = mute,
                fontSize = 12.sp
            )
            err?.let {
                Text(
                    it,
                    color = hot,
                    fontSize = 13.sp
                )
            }
        }
    })
}
