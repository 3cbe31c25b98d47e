/*
 * Lets the user edit the server address kept in Store through a dialog. The text field holds a
 * local copy that is written back only when Save or Reset is pressed, and both buttons then call
 * onClose, leaving the caller to stop showing the dialog.
 */
@file:JvmName("ScreensKt")

package com.nortavel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortavel.app.data.Store

/**
 * Dismissing by tapping outside calls onClose alone, so unsaved edits are dropped.
 */
@Composable
private fun ServerDialog(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Store is read once on first composition, and remember keeps the typed text across
    // recompositions.
    var url by remember { mutableStateOf(Store.apiUrl(ctx)) }
    // Reset writes null directly, so it clears the address whatever the field holds.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Server") },
        text = {
            Column {
                Text(
                    "Anyone can run the open-source indexer. Leave empty for " +
                        "the default.",
                    color = Mute,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(8.dp))
                // Each keystroke replaces url, and any text that is not entirely blank is saved
                // exactly as typed, surrounding spaces included.
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    // A blank address falls back to the default server.
                    Store.setApiUrl(ctx, url.takeIf { it.isNotBlank() })
                    onClose()
                },
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    Store.setApiUrl(ctx, null)
                    onClose()
                },
            ) { Text("Reset") }
        },
    )
}
