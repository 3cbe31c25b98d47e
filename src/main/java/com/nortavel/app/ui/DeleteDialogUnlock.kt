/*
 * Deletes the wallet, first checking the passphrase when one is set, and returns what Store.me
 * reports afterwards.
 */
package com.nortavel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.nortavel.app.data.Store

internal fun deleteWalletWithPass(hasPass: Boolean, ctx: Context, pass: MutableState<String>): Store.Me? {
    // A wrong passphrase throws before Store.deleteWallet, so the wallet stays in place.
    if (hasPass && Store.unlock(ctx, deleteDialogPass(pass).toCharArray()) == null) error("wrong passphrase")
    Store.deleteWallet(ctx)
    return Store.me(ctx)
}
