/*
 * Asks the API for fee SOQ for the wallet address, posts the outcome to note and then bumps
 * refresh.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.nortavel.app.data.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun requestFeeSoq(ctx: Context, me: Store.Me, busy: MutableState<Boolean>,
                          note: MutableState<String?>, refresh: MutableIntState) {
    busy.value = true
    // Any failure becomes a note that quotes the exception message. An amount that is missing or
    // not numeric is shown as 0.
    note.value = runCatching { withContext(Dispatchers.IO) { Store.api(ctx).gas(me.address) } }
        .fold(
            { "${soq(it.optString("amount").toLongOrNull() ?: 0)} SOQ for fees is on its way. It shows here in a minute or so." },
            { "No fee SOQ: ${it.message}" },
        )
    // This line is always reached, because runCatching absorbs the error.
    busy.value = false
    // Bumping the counter makes the screen load the balances again.
    refresh.intValue++
}
