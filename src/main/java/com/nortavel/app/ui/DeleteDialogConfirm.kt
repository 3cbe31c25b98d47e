/*
 * Shows the delete dialog's confirm button, which is enabled only when DELETE is typed, a
 * passphrase is entered if the wallet has one, and no deletion is running; pressing it launches
 * deleteDialogRun in scope.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DeleteDialogConfirm(
    hasPass: Boolean,
    scope: CoroutineScope,
    ctx: Context,
    onClose: () -> Unit,
    onDone: () -> Unit,
    typed: MutableState<String>,
    pass: MutableState<String>,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
) {
    // The handler is rebuilt only when one of these keys changes; the state holders are not keys,
    // so it keeps the first ones it saw.
    val act: () -> Unit = remember(scope, hasPass, ctx, onClose, onDone) {
        { scope.launch { deleteDialogRun(busy, hasPass, ctx, pass, err, onClose, onDone) } }
    }
    TextButton(
        act,
        enabled = deleteDialogTyped(typed).trim() == "DELETE"
                && (!hasPass || deleteDialogPass(pass).isNotEmpty())
                && !deleteDialogBusy(busy),
        content = { Text(if (deleteDialogBusy(busy)) "DELETING…" else "DELETE", color = hot) },
    )
}
