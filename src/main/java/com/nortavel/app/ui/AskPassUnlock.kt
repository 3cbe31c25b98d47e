/*
 * Tries the typed passphrase against the store off the main thread, then either opens a session
 * and hands the unlocked result to onOpen, or writes a message into err.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.nortavel.app.data.Session
import com.nortavel.app.data.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun askPassUnlock(
    busy: MutableState<Boolean>,
    ctx: Context,
    pass: MutableState<String>,
    onOpen: (Store.Unlocked) -> Unit,
    err: MutableState<String?>,
) {
    setAskPassBusy(busy, true)
    // runCatching turns any exception from Store.unlock into a failed result, so the call on the
    // next line still runs after an error.
    val r = runCatching { withContext(Dispatchers.Default) { Store.unlock(ctx, askPassText(pass).toCharArray()) } }
    setAskPassBusy(busy, false)
    r.fold(
        onSuccess = { u: Store.Unlocked? ->
            if (u != null) {
                // Session.open runs before onOpen, so the keys are already opened when the caller
                // reacts; a null result means the passphrase did not match.
                Session.open(u.keys)
                onOpen(u)
            } else {
                setAskPassError(err, "Wrong passphrase")
            }
        },
        onFailure = { e -> setAskPassError(err, e.message) },
    )
}
