/*
 * Runs the wallet deletion on a background dispatcher, stores any failure message in err, and
 * closes the dialog only when no error is recorded.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteDialogRun(
    busy: MutableState<Boolean>,
    hasPass: Boolean,
    ctx: Context,
    pass: MutableState<String>,
    err: MutableState<String?>,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    setDeleteDialogBusy(busy, true)
    val r = runCatching { withContext(Dispatchers.Default) { deleteWalletWithPass(hasPass, ctx, pass) } }
    // A success writes null and clears an earlier error; an exception without a message records
    // its class name, so the dialog stays open.
    setDeleteDialogError(err, r.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName })
    setDeleteDialogBusy(busy, false)
    if (deleteDialogError(err) == null) {
        onClose()
        onDone()
    }
}
