/*
 * Runs one confirmed send. The broadcast runs on the IO dispatcher while busy is true, and the
 * outcome becomes a message in note, so it must be called from a coroutine.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.nortavel.app.data.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Broadcast the confirmed plan, report the result in the note and reset the send form. On
 * success the recipient is saved and the address and amount fields are cleared. */
internal suspend fun sendPlanFlow(
    busy: MutableState<Boolean>,
    ctx: Context,
    me: Store.Me,
    pl: SendPlan,
    status: JSONObject?,
    to: MutableState<String>,
    amount: MutableState<String>,
    note: MutableState<String?>,
    plan: MutableState<SendPlan?>,
    refresh: MutableIntState,
) {
    busy.value = true
    // runCatching turns a thrown broadcast error into a failure result, so a failed send still
    // reaches the reset steps below.
    val sent = runCatching {
        withContext(Dispatchers.IO) { broadcastPlan(ctx, me, pl, status) }
    }
    note.value = if (sent.isSuccess) {
        Store.addRecipient(ctx, pl.to)
        to.value = ""; amount.value = ""
        "Sent: ${short(sent.getOrThrow())}. It counts once it is in a block."
    } else "Not sent: ${sent.exceptionOrNull()!!.message}"
    busy.value = false
    // Both outcomes clear the plan and bump refresh, e.g. a count of 3 becomes 4.
    plan.value = null; refresh.intValue++
}
