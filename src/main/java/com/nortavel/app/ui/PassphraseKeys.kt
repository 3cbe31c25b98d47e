/*
 * Gets the wallet keys and saves their seed under the new passphrase. It throws
 * IllegalStateException with a readable message when the chosen unlock path finds no keys.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.nortavel.app.core.Keys
import com.nortavel.app.data.Store

// Checks the current passphrase (or that none is set yet) and stores the seed under the new one.
internal suspend fun passphraseKeys(
    change: Boolean,
    ctx: Context,
    old: MutableState<String>,
    new1: MutableState<String>,
): Keys {
    val keys = if (change) {
        Store.unlock(ctx, old.value.toCharArray())?.keys
            ?: throw IllegalStateException("the current passphrase is wrong")
    } else {
        Store.unprotectedKeys(ctx)
            ?: throw IllegalStateException("this wallet already has a passphrase")
    }
    // The seed is passed as a copy, so the returned keys keep their own array.
    Store.setPassphrase(ctx, keys.seed.copyOf(), new1.value.toCharArray())
    return keys
}
