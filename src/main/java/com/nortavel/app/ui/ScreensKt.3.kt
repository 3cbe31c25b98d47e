/*
 * Shows a dialog that takes a backup code and, when hasPass is set, the current passphrase. It
 * runs Restore.decode away from the main thread, then calls onRestore on success or shows the
 * error inline.
 */
package com.nortavel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun RestoreDialog(hasPass: Boolean, onClose: () -> Unit, onRestore: () -> Unit) {
    val context = LocalContext.current
    // The scope is tied to the dialog's composition, so a decode still running is cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // When hasPass is false no passphrase field is shown, so decode receives the empty string.
    var pass by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    // True while a decode runs. It disables both buttons and the outside-tap dismissal, so no
    // second attempt or close can start mid-restore.
    var busy by remember { mutableStateOf(false) }
    // Backup code with all whitespace removed, lowercased
    val normalized = code.filterNot { it.isWhitespace() }.lowercase(Locale.ROOT)
    // IMPORT enables only for a non-empty normalized code and, if hasPass, a non-empty passphrase;
    // a code of only spaces normalizes to empty and stays disabled. Any exception from decode
    // shows its message or a fallback and clears busy so the user can retry. On success busy is
    // left true and onRestore is called.
    AlertDialog(onDismissRequest = { if (!busy) onClose() }, title = { Text("Restore wallet", maxLines = 1, overflow = TextOverflow.Ellipsis) }, text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("This replaces the wallet on this phone. Save its backup code first if it holds anything." + if (hasPass) " The restored wallet keeps your current passphrase." else "", color = mute, fontSize = 13.sp); OutlinedTextField(value = code, onValueChange = { code = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Backup code") }, minLines = 2); if (hasPass) PassField(pass, "Current passphrase") { pass = it }; err?.let { Text(it, color = hot, fontSize = 13.sp) } } }, confirmButton = { TextButton(enabled = !busy && normalized.isNotEmpty() && (!hasPass || pass.isNotEmpty()), onClick = { busy = true; err = null; scope.launch { try { withContext(Dispatchers.Default) { runCatching { Restore.decode(context, normalized, pass) }.getOrThrow() }; onRestore() } catch (e: Exception) { err = e.message ?: "That code didn't decode. Check it and try again."; busy = false } } }) { Text(if (busy) "Restoring" else "IMPORT") } }, dismissButton = { TextButton(enabled = !busy, onClick = onClose) { Text("CANCEL") } })
}
